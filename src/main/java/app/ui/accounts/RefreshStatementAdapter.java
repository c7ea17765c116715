package app.ui.accounts;

import com.allevel.tembanking.ui.accountInformation.AccountListActivity;

/**
 * Notifies the statements adapter that its data changed. Run it on the UI thread, since it redraws
 * views.
 */
public class RefreshStatementAdapter implements Runnable {

    public final AccountListActivity activity;

    public RefreshStatementAdapter(AccountListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.statementsAdapter.notifyDataSetChanged();
    }
}
