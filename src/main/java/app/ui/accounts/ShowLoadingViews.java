/*
 * Shows the network progress bar and its status text on AccountListListActivity. It changes views,
 * so it must run on the UI thread.
 */
package app.ui.accounts;

import android.view.View;

import com.allevel.tembanking.ui.accountInformation.AccountListListActivity;

public class ShowLoadingViews implements Runnable{

    public final AccountListListActivity activity;

    public ShowLoadingViews(AccountListListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.networkProgressBar.setVisibility(View.VISIBLE);
        activity.networkTextView.setVisibility(View.VISIBLE);
    }
}
