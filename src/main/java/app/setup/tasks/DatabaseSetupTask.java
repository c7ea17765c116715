/*
 * Creates the encrypted database for a newly chosen password and checks that it works before setup
 * goes on. It makes sure a salt is stored and creates the database with the password and that
 * salt. It then builds and saves the session model, locks the database, unlocks it with the same
 * password and salt, and reloads the model as a round-trip check. A failing step shows a fatal
 * error and returns, so the camera screen is opened on the UI thread only when every step
 * succeeded.
 */
package app.setup.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.ui.setup.PasswordCreationActivity;

import java.security.SecureRandom;

import app.session.SessionState;
import app.util.AppUtils;

public class DatabaseSetupTask implements Runnable {
    public final PasswordCreationActivity activity;
    public final String password;

    public DatabaseSetupTask(PasswordCreationActivity activity, String password) {
        this.activity = activity;
        this.password = password;
    }

    @Override
    public void run() {
        SharedPreferences saltPreferences = activity.getSharedPreferences("saltPreferencesName", Context.MODE_PRIVATE);
        String salt = saltPreferences.getString("saltPreferencesKey", null);

        // An existing salt is kept, not replaced; the error log only notes that it was already
        // there.
        if (salt != null) {
            TbLog.logError("salt already existing");
        } else {
            SecureRandom random = new SecureRandom();
            // A fresh salt is 16 random bytes, stored as Base64 text.
            byte[] randomSaltBytes = new byte[16];
            random.nextBytes(randomSaltBytes);
            String saltString = Base64.encodeToString(randomSaltBytes, Base64.DEFAULT);

            SharedPreferences.Editor editor = saltPreferences.edit();
            editor.putString("saltPreferencesKey", saltString);
            // commit writes synchronously, so the salt is stored before readSaltPreference reads
            // it back below.
            editor.commit();
        }
        if (!EncryptedDatabase.create(password, AppUtils.readSaltPreference(activity))) {
            TbLog.showFatalError(activity, "Database could not be created.");
            return;
        }

        if (!SessionState.initCommunicator()) {
            TbLog.showFatalError(activity, "Model could not be created.");
            return;
        }

        SessionState.getCommunicator().getModel().setMobileVersionsForNewlyPairedApp();

        if (!SessionState.getCommunicator().getModel().save()) {
            TbLog.showFatalError(activity, "Model could not be saved in the database.");
            return;
        }

        if (!EncryptedDatabase.lock()) {
            TbLog.showFatalError(activity, "Database lock failed.");
            return;
        }

        if (!EncryptedDatabase.unlock(password, AppUtils.readSaltPreference(activity))) {
            TbLog.showFatalError(activity, "Database unlock failed.");
            return;
        }

        if (!SessionState.getCommunicator().getModel().load()) {
            TbLog.showFatalError(activity, "Verification model load failed.");
            return;
        }

        activity.runOnUiThread(new CameraOpenTask(activity));
    }
}
