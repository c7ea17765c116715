package app.ui.accounts;

import android.view.View;

import com.allevel.tembanking.ui.accountInformation.AccountListActivity;

/**
 * Shows the search result list and footer; the header is left as it is. It touches views, so it
 * must run on the UI thread.
 */
public class ShowSearchResultViews implements Runnable {

    public final AccountListActivity activity;

    public ShowSearchResultViews(AccountListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.searchResultsView.setVisibility(View.VISIBLE);
        activity.searchResultsFooter.setVisibility(View.VISIBLE);

    }
}
