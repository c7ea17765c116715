package app.ui.accounts;

import android.view.View;

import com.allevel.tembanking.ui.accountInformation.AccountListActivity;

/**
 * Shows the no-results title and description. It touches views, so it must run on the UI thread.
 */
public class ShowNoSearchResultViews implements Runnable {

    public final AccountListActivity activity;

    public ShowNoSearchResultViews(AccountListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.noSearchResultsTitleView.setVisibility(View.VISIBLE);
        activity.noSearchResultsDescriptionView.setVisibility(View.VISIBLE);
    }
}
