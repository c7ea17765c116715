/*
 * Runnable that shows the views the current signable type needs. The button and scene description
 * are always shown, the top and center pairs for every type except renewing keys, and the bottom
 * pair only for suspending. It only makes views visible and hides none, so views already visible
 * from an earlier state stay visible.
 */
package app.ui.callbacks;

import android.view.View;

import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;

public class ReplaceDeviceShowFieldsTask implements Runnable
{
    public final ReplaceDeviceSuspendSubscriberActivity activity;

    public ReplaceDeviceShowFieldsTask(ReplaceDeviceSuspendSubscriberActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // show common views
        activity.replaceSuspendButton.setVisibility(View.VISIBLE);
        activity.descriptionSceneTextView.setVisibility(View.VISIBLE);

        // show specific views
        if (activity.signableType != ReplaceDeviceSuspendSubscriberActivity.SignableType.RENEW_SUBSCRIBER_KEYS)
        {
            activity.topTextView.setVisibility(View.VISIBLE);
            activity.topDescriptionTextView.setVisibility(View.VISIBLE);
            activity.centerTextView.setVisibility(View.VISIBLE);
            activity.centerDescriptionTextView.setVisibility(View.VISIBLE);

            // only suspending needs bottom
            if (activity.signableType == ReplaceDeviceSuspendSubscriberActivity.SignableType.SUSPEND_SUBSCRIBER)
            {
                activity.bottomTextView.setVisibility(View.VISIBLE);
                activity.bottomDescriptionTextView.setVisibility(View.VISIBLE);
            }
        }
    }
}
