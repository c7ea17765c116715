/*
 * Handles confirmation of the app reset. It clears the first-page flag and the
 * signature-password-scene flag, and submits a reset-pairing request whose response goes to the
 * activity's responseReceiver. It then locks the app with the database-not-existing status and
 * starts the intro screen in a fresh task.
 */
package app.ui.callbacks;

import android.content.DialogInterface;
import android.content.Intent;

import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.intro.IntroActivity;
import com.allevel.tembanking.ui.menu.ResetAppActivity;

import app.session.SessionState;

public class ResetAppConfirmListener implements DialogInterface.OnClickListener
{
    public final ResetAppActivity activity;

    public ResetAppConfirmListener(ResetAppActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // delete marker that shows the very first page in app
        TbPreferences.setBoolean(false, "initalViewSeenKey");

        // reset pairing
        WebserviceOperation operation = SessionState.getCommunicator().createResetPairingOperation();
        operation.receiver = activity.responseReceiver;
        // The request is submitted straight to the client, and this happens before the app is
        // locked.
        SessionState.getCommunicator().getClient().submit(operation);

        // lock app and go to intro screen
        TbPreferences.setBoolean(false, "seenSignaturePasswordScene");
        EncryptedDatabase.lockApp(EncryptedDatabase.Status.DB_NOT_EXISTING, activity);
        Intent intent = new Intent(activity, IntroActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity already in the task, so back
        // cannot return to the reset screen or any screen behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}
