/*
 * Opens the account list screen when a balance card is clicked, finding the dashboard through the
 * view holder's adapter, the same steps as AccountListClickListener.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.DashboardActivity;

import app.ui.guard.ListType;

public final class AccountListNavListener implements View.OnClickListener {
    public final DashboardActivity.BalanceAdapter.BalanceViewHolder viewHolder;

    @Override
    public final void onClick(final View v) {
        // Resolved per click, so the adapter's activity must be set by then.
        DashboardActivity a = this.viewHolder.adapter.activity;

        a.openScreen(a.getBaseContext(),
                ListType.LIST_ACCOUNT);
    }

    public AccountListNavListener(final DashboardActivity.BalanceAdapter.BalanceViewHolder viewHolder) {
        this.viewHolder = viewHolder;
    }
}
