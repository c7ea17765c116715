/*
 * Handles the dashboard's pull-to-refresh: it always calls reloadData, and first stops the spinner
 * when the user has neither financial-status permission nor any payment permission.
 */
package app.payment.signing;

import android.support.v4.widget.SwipeRefreshLayout;

import com.allevel.tembanking.ui.main.DashboardActivity;

import app.session.SessionState;

public final class DashboardRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final DashboardActivity activity;

    @Override
    public final void onRefresh() {
        DashboardActivity a = this.activity;
        // The spinner is stopped here only when both permission checks fail; reloadData still runs
        // in that case.
        if (!SessionState.getCommunicator().getModel().isPermissionFinancialStatus()) {
            if (!a.hasAnyPaymentPermission()) {
                a.runOnUiThread(new StopRefreshRunnable(a));
            }
        }
        a.reloadData();
    }

    public DashboardRefreshListener(final DashboardActivity activity) {
        this.activity = activity;
    }
}
