/*
 * Reverses HideParameterViewsRunnable by making the bank parameter screen's empty-state views
 * visible; BankParameterRefreshRunnable posts it to the UI thread when the model's VEU bank count
 * is zero.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.BankParameterListActivity;

/**
 * Shows the empty-state title, description and image.
 */
public class ShowBankParameterEmptyRunnable implements Runnable {
    public final BankParameterListActivity activity;

    @Override
    public void run() {
        activity.emptyTitleTextView.setVisibility(View.VISIBLE);
        activity.emptyDescriptionTextView.setVisibility(View.VISIBLE);
        activity.emptyStateImageView.setVisibility(View.VISIBLE);
    }

    public ShowBankParameterEmptyRunnable(BankParameterListActivity activity) {
        this.activity = activity;
    }
}
