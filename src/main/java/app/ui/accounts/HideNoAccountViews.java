/*
 * Hides the no-accounts title, description and image with INVISIBLE, so they keep their layout
 * space. It changes views, so it must run on the UI thread, where OnAccountsLoaded posts it.
 */
package app.ui.accounts;

import android.view.View;

import com.allevel.tembanking.ui.accountInformation.AccountListListActivity;

public class HideNoAccountViews implements Runnable {

    public final AccountListListActivity activity;

    public HideNoAccountViews(AccountListListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.emptyStateTitleTextView.setVisibility(View.INVISIBLE);
        activity.emptyStateDescriptionTextView.setVisibility(View.INVISIBLE);
        activity.emptyStateImageView.setVisibility(View.INVISIBLE);
    }
}
