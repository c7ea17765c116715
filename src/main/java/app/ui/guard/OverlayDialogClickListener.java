/*
 * Handles a button press on the overlay warning dialog, choosing its action by the kind of
 * activity that showed it. For a logged-in activity it brings LoginActivity forward and locks the
 * encrypted database if it is still unlocked. For pairing or login screens it only logs. In every
 * case it then dismisses the dialog and re-arms OverlayDetector so a later obscured touch can
 * raise the warning again.
 */
package app.ui.guard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.ui.LoggedInActivity;
import app.setup.tasks.PairingBaseActivity;

import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.ui.LoginActivity;

public class OverlayDialogClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public OverlayDialogClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity instanceof LoggedInActivity)
        {
            TbLog.logError("Overlay in running app detected");

            // When the app is currently running, close database and logout
            Intent intent = new Intent(activity.getBaseContext(), LoginActivity.class);
            // Together with SINGLE_TOP, an existing LoginActivity in the task has the activities
            // above it finished and receives this intent instead of a new instance being created.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);

            // The lock runs only from the DB_UNLOCKED state.
            if(EncryptedDatabase.getStatus() == EncryptedDatabase.Status.DB_UNLOCKED) {
                TbLog.logError("The Database was still unlocked. DB gets closed");
                EncryptedDatabase.lock();
            }
        }
        else if(activity instanceof PairingBaseActivity)
        {
            TbLog.logError("Overlay in Setup detected");
        }
        else if(activity instanceof LoginActivity)
        {
            TbLog.logError("Overlay in Login detected");
        }

        dialog.cancel();
        // Reset after cancel, whichever button was pressed.
        OverlayDetector.overlayAlertShown = false;
    }

}
