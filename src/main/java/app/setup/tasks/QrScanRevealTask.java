/*
 * Confirms an accepted QR code on the UI thread by showing the check mark and disabling manual
 * pairing, then checks a second later whether the request still needs a waiting indicator.
 */
package app.setup.tasks;

import android.view.View;

import com.allevel.tembanking.ui.setup.QrPairingActivity;

public class QrScanRevealTask implements Runnable {
    public final QrPairingActivity qrPairingActivity;

    public QrScanRevealTask(QrPairingActivity qrPairingActivity) {
        this.qrPairingActivity = qrPairingActivity;
    }

    @Override
    public void run() {
        qrPairingActivity.checkMarkView.setVisibility(View.VISIBLE);
        qrPairingActivity.manualButton.setEnabled(false);

        int delay = 1000;  // wait a bit before showing a possible waiting indicator
        qrPairingActivity.waitingLayout.postDelayed(new PendingRequestCheckTask(qrPairingActivity), delay);
    }
}
