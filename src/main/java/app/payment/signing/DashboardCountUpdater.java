/*
 * Reads the sign-allowed and send-allowed counts from the session model and writes them into the
 * two count text views of the dashboard activity it was built with. Because run calls setText, it
 * must execute on the UI thread.
 */
package app.payment.signing;

import app.session.SessionState;

import com.allevel.tembanking.ui.main.DashboardActivity;

public final class DashboardCountUpdater implements Runnable {

    public final DashboardActivity activity;

    @Override
    public final void run() {
        DashboardActivity dashboardActivity = this.activity;
        int countSignAllowed = SessionState.getCommunicator().getModel().getCountSignAllowed();
        int countSendAllowed = SessionState.getCommunicator().getModel().getCountSendAllowed();
        // A count of zero leaves the field blank instead of printing 0.
        if (countSignAllowed != 0) {
            dashboardActivity.amountSignText.setText(String.valueOf(countSignAllowed));
        } else {
            dashboardActivity.amountSignText.setText("");
        }
        if (countSendAllowed != 0) {
            dashboardActivity.amountSendText.setText(String.valueOf(countSendAllowed));
        } else {
            dashboardActivity.amountSendText.setText("");
        }
    }

    public DashboardCountUpdater(DashboardActivity dashboardActivity) {
        this.activity = dashboardActivity;
    }
}
