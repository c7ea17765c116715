package app.ui.accounts;

import android.view.View;

import com.allevel.tembanking.ui.accountInformation.AccountListActivity;

/**
 * Shows the empty-state title and description; the image is left as it is. It touches views, so
 * it must run on the UI thread.
 */
public class ShowEmptyStateViews implements Runnable {

    public final AccountListActivity activity;

    public ShowEmptyStateViews(AccountListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.emptyStateTitleTextView.setVisibility(View.VISIBLE);
        activity.paymentListEmptyStateDescriptionTextView.setVisibility(View.VISIBLE);

    }
}
