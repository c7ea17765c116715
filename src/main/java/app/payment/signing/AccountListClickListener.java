/*
 * Click handler that opens the account list screen from a balance card, reaching the dashboard
 * through the view holder's adapter instead of holding the activity itself.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.DashboardActivity;

import app.ui.guard.ListType;

public final class AccountListClickListener implements View.OnClickListener {
    public final DashboardActivity.BalanceAdapter.BalanceViewHolder viewHolder;

    @Override
    public final void onClick(final View v) {
        // The chain is resolved on each click, so the holder's adapter and that adapter's activity
        // must be set by then.
        DashboardActivity a = this.viewHolder.adapter.activity;
        a.openScreen(a.getBaseContext(),
                ListType.LIST_ACCOUNT);
    }

    public AccountListClickListener(final DashboardActivity.BalanceAdapter.BalanceViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
