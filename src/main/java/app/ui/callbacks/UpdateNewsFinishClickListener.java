/*
 * Click listener that closes the update-news screen with finishAfterTransition, so any
 * shared-element return transition plays before the activity finishes.
 */
package app.ui.callbacks;

import android.view.View;

import com.allevel.tembanking.ui.menu.UpdateNewsActivity;

public final class UpdateNewsFinishClickListener implements View.OnClickListener
{
    public final UpdateNewsActivity activity;

    public UpdateNewsFinishClickListener(UpdateNewsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        activity.finishAfterTransition();
    }
}
