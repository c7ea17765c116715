/*
 * Performs one polling round of the key comparison step: while the static keepPolling flag is set,
 * it submits an acknowledge-pairing operation whose response goes to the key compare screen.
 */
package app.setup.tasks;

import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.setup.KeyCompareActivity;

import app.session.SessionState;
import app.util.ViewUtils;

public class KeyComparePollTask implements Runnable {
    public final KeyCompareActivity keyCompareActivity;

    public KeyComparePollTask(KeyCompareActivity keyCompareActivity) {
        this.keyCompareActivity = keyCompareActivity;
    }

    @Override
    public void run() {
        TbLog.logInfo("Next polling request");
        // The flag is read at run time, so a round queued before polling stopped sends nothing.
        if (KeyCompareActivity.keepPolling) {
            WebserviceOperation operation = SessionState.getCommunicator().createAcknowledgePairingOperation();
            operation.receiver = keyCompareActivity;
            ViewUtils.submitOperation(operation);
        }
    }
}
