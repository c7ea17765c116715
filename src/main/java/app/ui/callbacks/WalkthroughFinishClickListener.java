/*
 * Click listener that closes the walkthrough with finishAfterTransition, so any shared-element
 * return transition plays before the activity finishes.
 */
package app.ui.callbacks;

import android.view.View;

import com.allevel.tembanking.ui.menu.WalkthroughActivity;

public final class WalkthroughFinishClickListener implements View.OnClickListener
{
    public final WalkthroughActivity activity;

    public WalkthroughFinishClickListener(WalkthroughActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        activity.finishAfterTransition();
    }
}
