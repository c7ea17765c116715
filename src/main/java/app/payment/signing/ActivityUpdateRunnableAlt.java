/*
 * Same steps as ActivityUpdateRunnable: running it makes the dashboard's balance adapter redraw
 * its rows, so it belongs on the UI thread.
 */
package app.payment.signing;

import com.allevel.tembanking.ui.main.DashboardActivity;

public final class ActivityUpdateRunnableAlt implements Runnable {
    public final DashboardActivity activity;

    @Override
    public final void run() {
        this.activity.balanceAdapter.notifyDataSetChanged();
    }

    public ActivityUpdateRunnableAlt(final DashboardActivity activity) {
        this.activity = activity;
    }
}
