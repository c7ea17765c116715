/*
 * Runnable that hides every value and description text view, the replace/suspend button and the
 * scene description of the replace/suspend screen. It leaves the network text view and progress
 * bar untouched. INVISIBLE keeps each view's space, so later visibility changes do not move the
 * layout.
 */
package app.ui.callbacks;

import android.view.View;

import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;

public class ReplaceDeviceHideAllTask implements Runnable
{
    public final ReplaceDeviceSuspendSubscriberActivity activity;

    public ReplaceDeviceHideAllTask(ReplaceDeviceSuspendSubscriberActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.topTextView.setVisibility(View.INVISIBLE);
        activity.topDescriptionTextView.setVisibility(View.INVISIBLE);
        activity.centerTextView.setVisibility(View.INVISIBLE);
        activity.centerDescriptionTextView.setVisibility(View.INVISIBLE);
        activity.bottomTextView.setVisibility(View.INVISIBLE);
        activity.bottomDescriptionTextView.setVisibility(View.INVISIBLE);
        activity.replaceSuspendButton.setVisibility(View.INVISIBLE);
        activity.descriptionSceneTextView.setVisibility(View.INVISIBLE);
    }
}
