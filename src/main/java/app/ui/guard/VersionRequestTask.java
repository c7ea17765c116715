/*
 * Sends the version request for InitialMainActivity: it builds a version operation with a fixed
 * client label, routes the response to that activity's responseReceiver and submits it through
 * ViewUtils.
 */
package app.ui.guard;

import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.util.InitialMainActivity;

import app.session.SessionState;
import app.util.ViewUtils;

public class VersionRequestTask implements Runnable {
    public final InitialMainActivity initialMainActivity;

    public VersionRequestTask(InitialMainActivity initialMainActivity) {
        this.initialMainActivity = initialMainActivity;
    }

    @Override
    public void run() {
        TbLog.logDebug("Now perform scheduled VersionRequest.");
        WebserviceOperation op = SessionState.getCommunicator().createVersionOperation("tembanking App Android");
        op.receiver = initialMainActivity.responseReceiver;
        ViewUtils.submitOperation(op);
    }
}
