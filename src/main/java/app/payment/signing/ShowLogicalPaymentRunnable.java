/*
 * Puts the logical payment screen into its network-loading look: transaction row dividers drop to
 * zero height, and the progress bar and status text appear. HideLogicalPaymentRunnable undoes it.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.LogicalPaymentActivity;

public class ShowLogicalPaymentRunnable implements Runnable {
    public final LogicalPaymentActivity activity;

    @Override
    public void run() {
        activity.transactionListView.setDividerHeight(0);
        activity.networkProgressBar.setVisibility(View.VISIBLE);
        activity.networkStatusTextView.setVisibility(View.VISIBLE);
    }

    public ShowLogicalPaymentRunnable(LogicalPaymentActivity activity) { this.activity = activity; }
}
