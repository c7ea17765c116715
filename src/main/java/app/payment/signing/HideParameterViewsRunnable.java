/*
 * Hides the bank parameter screen's empty-state title, description and image.
 * BankParameterRefreshRunnable posts it when the model reports a nonzero VEU bank count, and it is
 * the counterpart of ShowBankParameterEmptyRunnable.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.BankParameterListActivity;

public class HideParameterViewsRunnable implements Runnable {
    public final BankParameterListActivity activity;

    @Override
    public void run() {
        activity.emptyTitleTextView.setVisibility(View.INVISIBLE);
        activity.emptyDescriptionTextView.setVisibility(View.INVISIBLE);
        activity.emptyStateImageView.setVisibility(View.INVISIBLE);
    }

    public HideParameterViewsRunnable(BankParameterListActivity activity) {
        this.activity = activity;
    }
}
