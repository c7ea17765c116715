package app.ui.accounts;

import android.view.ViewGroup;

import app.session.SessionState;

import com.allevel.tembanking.ui.accountInformation.AccountListActivity;

/**
 * Runs after search results arrive. It shows the progress view and redraws the statement list,
 * then picks the result views by whether the model holds any search result transactions.
 */
public class OnSearchFinished implements Runnable {

    public final AccountListActivity activity;

    public OnSearchFinished(AccountListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
            activity.searchProgressView.setVisibility(ViewGroup.VISIBLE);
            activity.statementAdapter.notifyDataSetChanged();
            if(SessionState.getCommunicator().getModel().getNumberOfSearchResultTransactions() == 0) {
                activity.runOnUiThread(new ShowSearchResultViews(activity) );
            } else {
                AccountListActivity.showSearchResults(activity);
            }
    }
}
