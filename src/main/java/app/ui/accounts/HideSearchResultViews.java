package app.ui.accounts;

import android.view.View;

import com.allevel.tembanking.ui.accountInformation.AccountListActivity;

/**
 * Hides list, footer and header with INVISIBLE, so they keep their layout space. It touches views,
 * so run it on the UI thread.
 */
public class HideSearchResultViews implements Runnable {

    public final AccountListActivity activity;

    public HideSearchResultViews(AccountListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.searchResultsView.setVisibility(View.INVISIBLE);
        activity.searchResultsFooter.setVisibility(View.INVISIBLE);
        activity.searchResultsHeader.setVisibility(View.INVISIBLE);
    }
}
