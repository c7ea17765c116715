/*
 * Click handler that opens the LIST_SIGN screen by calling the dashboard's openScreen with its
 * base context; the send, transmitted and VEU list listeners follow the same steps and differ only
 * in the ListType.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.DashboardActivity;

import app.ui.guard.ListType;

public final class SignListClickListener implements View.OnClickListener {
    public final DashboardActivity activity;

    @Override
    public final void onClick(final View v) {
        DashboardActivity a = this.activity;
        a.openScreen(a.getBaseContext(),
                ListType.LIST_SIGN);
    }

    public SignListClickListener(final DashboardActivity activity) {
        this.activity = activity;
    }
}
