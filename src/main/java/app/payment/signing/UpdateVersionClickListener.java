/*
 * Click handler that restores the app state through AppUtils, using the activity's base context,
 * and then closes the activity.
 */
package app.payment.signing;

import android.view.View;

import app.util.AppUtils;

import com.allevel.tembanking.ui.main.UpdateVersionActivity;

public class UpdateVersionClickListener implements View.OnClickListener {

    public final UpdateVersionActivity activity;

    @Override
    public void onClick(View view) {
        // Restoring runs before finish, while the activity and its base context are still active.
        AppUtils.restoreAppState(this.activity.getBaseContext());
        this.activity.finish();
    }

    public UpdateVersionClickListener(UpdateVersionActivity updateVersionActivity) {
        this.activity = updateVersionActivity;
    }
}
