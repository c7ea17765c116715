/*
 * Runnable that tells the dashboard's balance adapter its data changed so the list redraws;
 * adapter notifications must happen on the UI thread.
 */
package app.payment.signing;

import com.allevel.tembanking.ui.main.DashboardActivity;

/**
 * Reloads the dashboard balances through the adapter.
 */
public final class ActivityUpdateRunnable implements Runnable {
    public final DashboardActivity activity;

    @Override
    public final void run() {
        this.activity.balanceAdapter.notifyDataSetChanged();
    }

    public ActivityUpdateRunnable(final DashboardActivity activity) {
        this.activity = activity;
    }
}
