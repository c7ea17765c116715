package app.setup.tasks;

import android.view.View;

import com.allevel.tembanking.ui.setup.QrPairingActivity;

import app.core.http.HttpRequestManager;
import app.session.SessionState;

/**
 * Runs after the delay. If the request already finished, nothing is shown and the manual button
 * stays visible.
 */
public class PendingRequestCheckTask implements Runnable {
    public final QrPairingActivity qrPairingActivity;

    public PendingRequestCheckTask(QrPairingActivity qrPairingActivity) {
        this.qrPairingActivity = qrPairingActivity;
    }

    @Override
    public void run() {
        // Only show the waiting indicator while a request is still pending.
        HttpRequestManager client = SessionState.getCommunicator().getClient();
        boolean hasPendingRequest;
        // Synchronizes on the client only while reading the queue; the view changes happen outside
        // the lock.
        synchronized (client) {
            hasPendingRequest = !client.pendingRequests.isEmpty();
        }
        if (hasPendingRequest) {
            qrPairingActivity.waitingLayout.setVisibility(View.VISIBLE);

            // Hide the manual pairing button while the request is pending.
            qrPairingActivity.manualButton.setVisibility(View.INVISIBLE);
        }
    }
}
