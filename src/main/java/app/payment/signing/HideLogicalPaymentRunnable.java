/*
 * Ends the logical payment screen's network-loading look: it restores a 3-pixel divider between
 * transaction rows and hides the progress bar and status text. ShowLogicalPaymentRunnable does the
 * reverse.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.LogicalPaymentActivity;

public class HideLogicalPaymentRunnable implements Runnable {
    public final LogicalPaymentActivity activity;

    @Override
    public void run() {
        activity.transactionListView.setDividerHeight(3);
        activity.networkProgressBar.setVisibility(View.INVISIBLE);
        activity.networkStatusTextView.setVisibility(View.INVISIBLE);
    }

    public HideLogicalPaymentRunnable(LogicalPaymentActivity activity) { this.activity = activity; }
}
