/*
 * Handles barcode detections on the QR pairing screen. Only frames with exactly one code are
 * looked at, and the activity's scanningEnabled flag lets a single code through until the flag is
 * set again. A valid code starts the pairing request and schedules the check-mark task; an invalid
 * one schedules the retry dialog, which re-enables scanning.
 */
package app.setup.tasks;

import android.os.Build;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.setup.QrPairingActivity;

import app.session.SessionState;
import app.util.AppUtils;

public class QrScanListener implements Detector.Processor<Barcode> {

    public final QrPairingActivity qrPairingActivity;

    public QrScanListener(QrPairingActivity qrPairingActivity) {
        this.qrPairingActivity = qrPairingActivity;
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> resultSet = detections.getDetectedItems();
        if (resultSet.size() != 1) {
            return;
        }

        String resultString = resultSet.valueAt(0).rawValue;
        if (qrPairingActivity.scanningEnabled) {
            TbLog.logInfo("Incoming QR string received");
            // The flag is cleared before handling, so later frames showing the same code are
            // dropped while this one is processed.
            qrPairingActivity.scanningEnabled = false;
            // expected format: two non-empty parts separated by a single space
            String[] parts = resultString.split(" ");
            Runnable runnable;
            // "A  B" with two spaces splits into three parts and "A" into one, so both are
            // rejected; only two non-empty parts whose first part passes the whitelist go on.
            if (parts.length == 2 && parts[0].length() != 0 && parts[1].length() != 0
                    && AppUtils.isUrlWhitelisted(parts[0])) {
                // The second part is passed first to createPairingOperation, and the whitelisted
                // first part second.
                WebserviceOperation operation = SessionState.getCommunicator()
                        .createPairingOperation(parts[1], parts[0], Build.MODEL, Build.MANUFACTURER);
                operation.receiver = qrPairingActivity;
                SessionState.getCommunicator().getClient().submit(operation);
                runnable = new QrScanRevealTask(qrPairingActivity);
            } else {
                runnable = new InvalidQrDialogTask(qrPairingActivity);
            }
            qrPairingActivity.runOnUiThread(runnable);
        }
    }

    @Override
    public void release() {
        // Nothing to free.
    }
}
