/*
 * Turns off the dashboard's swipe-refresh spinner; DashboardRefreshListener posts it when the user
 * lacks both financial-status and payment permissions.
 */
package app.payment.signing;

import com.allevel.tembanking.ui.main.DashboardActivity;

public final class StopRefreshRunnable implements Runnable {
    public final DashboardActivity activity;

    public StopRefreshRunnable(final DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.swipeRefresh.setRefreshing(false);
    }
}
