/*
 * Stops the dashboard's swipe-refresh indicator, the same step as StopRefreshRunnable; as a view
 * change it belongs on the UI thread.
 */
package app.payment.signing;

import com.allevel.tembanking.ui.main.DashboardActivity;

public final class StopSwipeRefreshRunnable implements Runnable {
    public final DashboardActivity activity;

    @Override
    public final void run() {
        this.activity.swipeRefresh.setRefreshing(false);
    }

    public StopSwipeRefreshRunnable(final DashboardActivity activity) {
        this.activity = activity;
    }
}
