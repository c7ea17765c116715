/*
 * Moves setup from the password creation screen to the camera access screen, starting the new
 * screen and finishing the old one so Back cannot return to it.
 */
package app.setup.tasks;

import android.content.Intent;

import com.allevel.tembanking.ui.setup.CameraAccessActivity;
import com.allevel.tembanking.ui.setup.PasswordCreationActivity;

public class CameraOpenTask implements Runnable {
    public final PasswordCreationActivity passwordCreationActivity;

    public CameraOpenTask(PasswordCreationActivity passwordCreationActivity) {
        this.passwordCreationActivity = passwordCreationActivity;
    }

    @Override
    public void run() {
        final Intent intent = new Intent(passwordCreationActivity, CameraAccessActivity.class);
        passwordCreationActivity.startActivity(intent);
        passwordCreationActivity.finish();
    }
}
