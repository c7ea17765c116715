/*
 * Swaps the dashboard's balance list for the network message: the message view is looked up by id
 * and shown, while the balance list becomes invisible but keeps its layout space.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.DashboardActivity;

public class ShowNetworkErrorRunnable implements Runnable {
    public final DashboardActivity activity;

    public ShowNetworkErrorRunnable(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.findViewById(R.id.network_textView).setVisibility(View.VISIBLE);
        activity.balanceList.setVisibility(View.INVISIBLE);
    }
}
