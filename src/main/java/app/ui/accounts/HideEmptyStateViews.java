package app.ui.accounts;

import android.view.View;

import com.allevel.tembanking.ui.accountInformation.AccountListActivity;

/**
 * Hides the empty-state title, description and image with INVISIBLE, so they keep their layout
 * space. It touches views, so run it on the UI thread.
 */
public class HideEmptyStateViews implements Runnable {

    public final AccountListActivity activity;

    public HideEmptyStateViews(AccountListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.emptyStateTitleTextView.setVisibility(View.INVISIBLE);
        activity.paymentListEmptyStateDescriptionTextView.setVisibility(View.INVISIBLE);
        activity.emptyStateImageView.setVisibility(View.INVISIBLE);
    }
}
