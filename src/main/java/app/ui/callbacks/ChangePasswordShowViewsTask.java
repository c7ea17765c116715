/*
 * Runnable that makes the change-password progress bar and network label visible. It changes
 * views, so it must run on the UI thread.
 */
package app.ui.callbacks;

import android.view.View;

import com.allevel.tembanking.ui.menu.ChangePasswordActivity;

public class ChangePasswordShowViewsTask implements Runnable
{
    public final ChangePasswordActivity activity;

    public ChangePasswordShowViewsTask(ChangePasswordActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.networkLabel.setVisibility(View.VISIBLE);
    }
}
