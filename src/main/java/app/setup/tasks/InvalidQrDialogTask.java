/*
 * Shows the invalid-QR dialog on the pairing screen. Tapping retry or cancelling the dialog both
 * turn scanning back on, since the scan listener switched it off when it took the code.
 */
package app.setup.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.setup.QrPairingActivity;

public class InvalidQrDialogTask implements Runnable {
    public final QrPairingActivity qrPairingActivity;

    public InvalidQrDialogTask(QrPairingActivity qrPairingActivity) {
        this.qrPairingActivity = qrPairingActivity;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(qrPairingActivity);
        builder.setMessage(R.string.QrPairing_InvalidCodeMessage);
        builder.setPositiveButton(R.string.QrPairing_RetryScanning, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                qrPairingActivity.scanningEnabled = true;
            }
        });
        // Without this, dismissing with Back would leave scanningEnabled false and no further code
        // would be handled.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                qrPairingActivity.scanningEnabled = true;
            }
        });
        // show creates and displays the dialog; the activity keeps it in retryDialog.
        qrPairingActivity.retryDialog = builder.show();
    }
}
