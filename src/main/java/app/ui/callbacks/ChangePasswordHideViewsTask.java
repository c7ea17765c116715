/*
 * Runnable that hides the new-password field, the confirm-password field and the confirm button.
 * It uses INVISIBLE, so the hidden views keep their layout space and the screen does not shift.
 */
package app.ui.callbacks;

import android.view.View;

import com.allevel.tembanking.ui.menu.ChangePasswordActivity;

public class ChangePasswordHideViewsTask implements Runnable
{
    public final ChangePasswordActivity activity;

    public ChangePasswordHideViewsTask(ChangePasswordActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.newPasswordField.setVisibility(View.INVISIBLE);
        activity.confirmPasswordField.setVisibility(View.INVISIBLE);
        activity.confirmButton.setVisibility(View.INVISIBLE);
    }
}
