/*
 * Shows the last setup screen and gates its start button on a version check. onCreate runs
 * SetupDoneButtonTask with false, submits a version operation with this activity as receiver, and
 * picks an explanation text by whether a signature key exists. A successful response runs the task
 * again with true. An error shows a non-cancelable dialog whose button calls retryFailed on the
 * client. tappedStart finishes every PairingBaseActivity listed in SessionState.activities and
 * then opens InitialMainActivity.
 */
package com.allevel.tembanking.ui.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.session.SessionState;
import app.ui.guard.ThemeColors;
import app.setup.tasks.PairingBaseActivity;
import app.setup.tasks.SetupDoneButtonTask;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.QuitAppActivity;
import com.allevel.tembanking.util.InitialMainActivity;

public class SetupDoneActivity extends PairingBaseActivity implements TbResponseReceiver {

    /**
     * Kept so onPause can dismiss a dialog that is still open.
     */
    public AlertDialog errorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_done);

        // Runs at once on the UI thread with false, before any version response can arrive.
        runOnUiThread(new SetupDoneButtonTask(this, false));

        // Version check
        WebserviceOperation op = SessionState.getCommunicator().createVersionOperation("tembanking App Android");
        // The receiver must be set before submit so that the response or error reaches this
        // activity.
        op.receiver = this;
        SessionState.getCommunicator().getClient().submit(op);

        TextView explanationLabel = findViewById(R.id.setup_done_explanation_textView);
        // Chooses between two explanation texts depending on whether EncryptedDatabase reports an
        // existing signature key.
        int infoTextId = EncryptedDatabase.existsSignatureKey() ? R.string.SetupDone_InformationLabel : R.string.SetupDone_InformationLabel_NoExistingSignatureKey;
        explanationLabel.setText(infoTextId);

    }

    public void tappedStart(View view){

        TbLog.logInfo("Setup completed. Finish corresponding activities.");
        TbLog.logInfo("Number of activities: " + SessionState.activities.size());
        // This activity also extends PairingBaseActivity, so it is finished too if it is in the
        // list.
        for(Activity activity : SessionState.activities) {
            if(activity instanceof PairingBaseActivity) {
                activity.finish();
                TbLog.logInfo("Finished activity " + activity);
            }
        }

        Intent mainTransition = new Intent(this, InitialMainActivity.class);
        startActivity(mainTransition);
    }

    @Override
    public void receivedResponseForRequest(WebserviceOperation op) {

    // A successful version response runs the button task with true.
    runOnUiThread(new SetupDoneButtonTask(this, true));
    }

    @Override
    public void errorForRequest(WebserviceOperation op, final String errorTitle, final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetupDoneActivity.this);
                alertBuilder.setTitle(errorTitle);
                alertBuilder.setMessage(message);
                alertBuilder.setPositiveButton(R.string.Button_Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Resubmits the failed request through the client; the outcome comes back
                        // through these same callbacks.
                        SessionState.getCommunicator().getClient().retryFailed();
                    }
                });
                // Not cancelable, so the dialog can only be closed by retrying.
                alertBuilder.setCancelable(false);
                errorDialog = alertBuilder.create();
                errorDialog.show();

                // Styled after show, once the dialog has its views.
                ThemeColors.styleAlertDialogTitle(errorDialog);
            }
        });
    }

    /** Do not allow going back. */
    @Override
    public void onBackPressed() {
        QuitAppActivity.quitOnDoubleTap(this);
    }


    @Override
    public void onPause() {
        // Dropped on pause so it doesn't outlive the window; no retry is issued from here.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        super.onPause();
    }
}
