/*
 * Click handler that opens the LIST_VEU screen through the dashboard's openScreen with the
 * activity's base context; the other list listeners differ only in the ListType.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.DashboardActivity;

import app.ui.guard.ListType;

public final class VeuListClickListener implements View.OnClickListener {
    public final DashboardActivity activity;

    @Override
    public final void onClick(final View v) {
        DashboardActivity a = this.activity;
        a.openScreen(a.getBaseContext(),
                ListType.LIST_VEU);
    }

    public VeuListClickListener(final DashboardActivity activity) {
        this.activity = activity;
    }
}
