/*
 * Hides the bank parameter screen's progress bar and network message; INVISIBLE keeps the space
 * they take in the layout, unlike GONE.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.BankParameterListActivity;

public class HideBankParameterListRunnable implements Runnable {
    public final BankParameterListActivity activity;

    @Override
    public void run() {
        activity.progressBar.setVisibility(View.INVISIBLE);
        activity.networkTextView.setVisibility(View.INVISIBLE);
    }

    public HideBankParameterListRunnable(BankParameterListActivity activity) {
        this.activity = activity;
    }
}
