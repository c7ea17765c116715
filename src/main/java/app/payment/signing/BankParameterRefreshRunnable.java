/*
 * Refreshes the bank parameter list and then sets its empty state. With zero VEU banks in the
 * session model, the empty title, description and image are shown; otherwise they are hidden.
 */
package app.payment.signing;

import com.allevel.tembanking.ui.main.BankParameterListActivity;

import app.session.SessionState;

public class BankParameterRefreshRunnable implements Runnable {
    public final BankParameterListActivity activity;

    @Override
    public void run() {
        // The adapter is notified directly, so this runnable must itself run on the UI thread; the
        // visibility changes that follow are posted through runOnUiThread.
        activity.tableViewAdapter.notifyDataSetChanged();

        int count = SessionState.getCommunicator().getModel().getNumberOfVeuBanks();

        if (count == 0) {
            activity.runOnUiThread(new ShowBankParameterEmptyRunnable(activity));
        } else {
            activity.runOnUiThread(new HideParameterViewsRunnable(activity));
        }
    }

    public BankParameterRefreshRunnable(BankParameterListActivity activity) {
        this.activity = activity;
    }
}
