/*
 * Shows the no-accounts title and description. The image is left as it is, so of this pair only
 * HideNoAccountViews changes it. It must run on the UI thread.
 */
package app.ui.accounts;

import android.view.View;

import com.allevel.tembanking.ui.accountInformation.AccountListListActivity;

public class ShowNoAccountViews implements Runnable {

    public final AccountListListActivity activity;

    public ShowNoAccountViews(AccountListListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.emptyStateTitleTextView.setVisibility(View.VISIBLE);
        activity.emptyStateDescriptionTextView.setVisibility(View.VISIBLE);
    }
}
