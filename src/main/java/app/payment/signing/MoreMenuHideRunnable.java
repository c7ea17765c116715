/*
 * Hides the more-menu activity's three progress indicators. Because it changes views, run must
 * execute on the UI thread.
 */
package app.payment.signing;

import android.view.View;

import com.allevel.tembanking.ui.main.MoreMenuActivity;

public final class MoreMenuHideRunnable implements Runnable {
    public final MoreMenuActivity activity;

    public MoreMenuHideRunnable(MoreMenuActivity moreMenuActivity) {
        this.activity = moreMenuActivity;
    }

    @Override
    public final void run() {
        MoreMenuActivity moreMenuActivity = this.activity;
        // INVISIBLE keeps each indicator's layout space, so the surrounding layout does not shift.
        moreMenuActivity.replaceDeviceProgress.setVisibility(View.INVISIBLE);
        moreMenuActivity.suspendProgress.setVisibility(View.INVISIBLE);
        moreMenuActivity.renewProgress.setVisibility(View.INVISIBLE);
    }
}
