/*
 * Hides three progress views of a MoreMenuActivity with INVISIBLE, which keeps the space they take
 * in the layout, unlike GONE.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.MoreMenuActivity;

public final class HideViewsRunnable implements Runnable {
    public final MoreMenuActivity activity;

    public HideViewsRunnable(MoreMenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.replaceDeviceProgress.setVisibility(View.INVISIBLE);
        activity.suspendProgress.setVisibility(View.INVISIBLE);
        activity.renewProgress.setVisibility(View.INVISIBLE);
    }
}
