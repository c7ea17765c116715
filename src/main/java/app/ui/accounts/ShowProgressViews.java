/*
 * Shows the progress bar and network status text of AccountListActivity. It changes views, so post
 * it to the UI thread.
 */
package app.ui.accounts;

import android.view.View;

import com.allevel.tembanking.ui.accountInformation.AccountListActivity;

public class ShowProgressViews implements Runnable {

    public final AccountListActivity activity;

    public ShowProgressViews(AccountListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.networkStatusTextView.setVisibility(View.VISIBLE);
    }
}
