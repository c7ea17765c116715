/*
 * Runs after the account list loads. It redraws the accounts adapter, then posts
 * ShowNoAccountViews when the session model holds zero accounts and HideNoAccountViews otherwise.
 * The adapter call touches views, so this must itself run on the UI thread.
 */
package app.ui.accounts;

import app.session.SessionState;

import com.allevel.tembanking.ui.accountInformation.AccountListListActivity;

public class OnAccountsLoaded implements Runnable {

    public final AccountListListActivity activity;

    public OnAccountsLoaded(AccountListListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        activity.accountAdapter.notifyDataSetChanged();
        if(SessionState.getCommunicator().getModel().getNumberOfAccounts() == 0) {
            activity.runOnUiThread(new ShowNoAccountViews(activity));
        } else {
            activity.runOnUiThread(new HideNoAccountViews(activity));
        }
    }
}
