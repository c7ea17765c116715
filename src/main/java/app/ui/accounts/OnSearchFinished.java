package app.ui.accounts;

import android.view.ViewGroup;

import app.session.SessionState;

import com.allevel.tembanking.ui.accountInformation.AccountListActivity;

/**
 * Runs after search results arrive. It shows the search result list and redraws it, then shows
 * the empty-state views when the model holds no search result transactions, or hides them.
 */
public class OnSearchFinished implements Runnable {

    public final AccountListActivity activity;

    public OnSearchFinished(AccountListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
            activity.searchResultListView.setVisibility(ViewGroup.VISIBLE);
            activity.searchAdapter.notifyDataSetChanged();
            if(SessionState.getCommunicator().getModel().getNumberOfSearchResultTransactions() == 0) {
                activity.runOnUiThread(new ShowEmptyStateViews(activity) );
            } else {
                AccountListActivity.hideEmptyStateViews(activity);
            }
    }
}
