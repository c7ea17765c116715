/*
 * Runnable that makes the network progress bar and network text view visible, undoing the
 * hide-views task. It changes views, so it must run on the UI thread.
 */
package app.ui.callbacks;

import android.view.View;

import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;

public class ReplaceDeviceShowViewsTask implements Runnable
{
    public final ReplaceDeviceSuspendSubscriberActivity activity;

    public ReplaceDeviceShowViewsTask(ReplaceDeviceSuspendSubscriberActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.networkProgressBar.setVisibility(View.VISIBLE);
        activity.networkTextView.setVisibility(View.VISIBLE);
    }
}
