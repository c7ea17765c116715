/*
 * Pairing step where the user compares the key hash shown here with the other side. Unless the
 * model's status is PAIRING_KEYS_EXCHANGED, it forwards straight to
 * SignatureKeyExplanationActivity. Otherwise it displays the hash and submits an
 * acknowledge-pairing operation with itself as receiver. A success response moves on. An error
 * titled with TbClient_confirmAckPairingError resumes the client and schedules KeyComparePollTask
 * after 3 s, while other errors show a dialog that deletes the pairing keys and leaves. The static
 * keepPolling flag and the single-thread pollScheduler are shared by the callbacks, the back
 * dialog and onDestroy.
 */
package com.allevel.tembanking.ui.setup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import app.session.SessionState;
import app.setup.tasks.KeyComparePollTask;
import app.setup.tasks.PairingBaseActivity;
import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.tlib.WebserviceOperation;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class KeyCompareActivity extends PairingBaseActivity implements TbResponseReceiver {

	/**
	 * Each instance owns its own scheduler; after shutdownNow, any further schedule call is
	 * rejected with RejectedExecutionException.
	 */
	public ScheduledExecutorService pollScheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Static, so its value outlives an instance; a destroyed or rejected instance leaves it false.
	 */
	public static boolean keepPolling = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_key_compare);

		// Reset on each creation, because a previous instance may have left the static flag false.
		keepPolling = true;


		Tembanking.PairingStatus pairingStatus = SessionState.getCommunicator().getModel().getPairingStatus();
		TbLog.logInfo("pairingStatus=" + pairingStatus);

		// Any status other than PAIRING_KEYS_EXCHANGED counts as already confirmed.
		if (pairingStatus != Tembanking.PairingStatus.PAIRING_KEYS_EXCHANGED){
			TbLog.logInfo("Key hashes were already confirmed (status=" + pairingStatus + "). Go directly to signature password.");

			Intent intent = new Intent(this, SignatureKeyExplanationActivity.class);
			startActivity(intent);
			finish();
			// Returning skips showing the hash and sending the acknowledge request.
			return;
		}


		// Show the user the key hash so he can compare the key hashes of both machines
		String keyHash = SessionState.getCommunicator().getModel().getPairingKeyHash();
		TextView hashTextView = (TextView) findViewById(R.id.key_compare_hash_text_view);
		hashTextView.setText(keyHash);

		// Inform the server that the pairing has been acknowledged on the device
		WebserviceOperation op = SessionState.getCommunicator().createAcknowledgePairingOperation();
		// The receiver is set before submitting, so the response and error callbacks reach this
		// activity.
		op.receiver = this;
		ViewUtils.submitOperation(op);
	}

	// Pairing acknowledged: continue with the signature key explanation.
	@Override
	public void receivedResponseForRequest(WebserviceOperation sender) {
		// Posting to the UI thread lets the navigation run there whichever thread delivers the
		// response.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(KeyCompareActivity.this, SignatureKeyExplanationActivity.class);
				startActivity(intent);
				finish();
				return;
			}
		});
	}



	@Override
	public void errorForRequest(WebserviceOperation sender, final String title, final String message) {
		// The error is recognised by comparing its title with the localized resource text, so both
		// must come from the same string resource.
		if (title.equals(getString(R.string.TbClient_confirmAckPairingError))) {
			// The pairing key hasn't been accepted yet - start polling again
			TbLog.logInfo("The user hasn't accepted the pairing key yet on tembanking side. Poll again.");
			SessionState.getCommunicator().getClient().resume();
			if (keepPolling) {
				// Each retry is scheduled only while polling is still wanted, so nothing is queued
				// after rejection or destruction.
				pollScheduler.schedule(new KeyComparePollTask(this), 3, TimeUnit.SECONDS);
			}
		} else {
			// there is an error which isn't caught, hence we show the text. Under normal circumstances there shouldn't be one.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(KeyCompareActivity.this);
					builder.setTitle(title);
					builder.setMessage(message);
					builder.setPositiveButton(R.string.KeyCompare_RejectConfirmButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the pairing keys, pauses the client, stops polling and
							// closes the screen, in that order.
							SessionState.getCommunicator().getModel().deletePairingKeys();
							SessionState.getCommunicator().getClient().pause();
							keepPolling = false;
							pollScheduler.shutdownNow();
							finish();
						}
					});
					builder.create();
					// The error dialog is suppressed once polling has been stopped, e.g. after
					// onDestroy.
					if (keepPolling) {
						builder.create().show();
					}
				}
			});
		}
	}


	@Override
	public void onBackPressed() {
		// While this dialog is shown the client is paused; confirming discards the pairing and
		// finishes, and cancelling resumes the client and schedules a new poll after 3 s.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.KeyCompare_RejectExplanation);
		builder.setPositiveButton(R.string.KeyCompare_RejectConfirmButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SessionState.getCommunicator().getClient().pause();
				SessionState.getCommunicator().getClient().resume();
				TbLog.logInfo("Shutdown Timer.");
				pollScheduler.shutdownNow();
				keepPolling = false;
				pollScheduler.shutdownNow();
				SessionState.getCommunicator().getModel().deletePairingKeys();
				finish();
			}
		});
		builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Start polling again
				SessionState.getCommunicator().getClient().resume();
				// Unlike the error path, this schedules without checking keepPolling.
				pollScheduler.schedule(new KeyComparePollTask(KeyCompareActivity.this), 3, TimeUnit.SECONDS);
			}
		});
		// Pause connection while dialog is displayed
		SessionState.getCommunicator().getClient().pause();
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag also stops later error callbacks from scheduling polls or showing
		// dialogs.
		keepPolling = false;
		pollScheduler.shutdownNow();
	}
}
