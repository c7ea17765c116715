/*
 * Click handler that opens the LIST_TRANSMITTED screen through the dashboard's openScreen, reading
 * the activity field on every click and passing its base context instead of the activity.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.DashboardActivity;

import app.ui.guard.ListType;

public final class TransmittedListClickListener implements View.OnClickListener {
    public final DashboardActivity activity;

    @Override
    public final void onClick(final View v) {
        DashboardActivity a = this.activity;
        a.openScreen(a.getBaseContext(),
                ListType.LIST_TRANSMITTED);
    }

    public TransmittedListClickListener(final DashboardActivity activity) {
        this.activity = activity;
    }
}
