/*
 * Click handler that opens the account list activity when the session's model grants
 * financial-status permission, and otherwise shows a not-allowed dialog with a recovery hint.
 */
package app.payment.signing;

import android.content.Intent;
import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.accountInformation.AccountListListActivity;
import com.allevel.tembanking.ui.main.DashboardActivity;

import app.session.SessionState;

public final class AccountListLaunchListener implements View.OnClickListener {
    public final DashboardActivity activity;

    @Override
    public final void onClick(final View v) {
        DashboardActivity a = this.activity;
        // The permission is read from the session model at click time, so a permission change
        // after the listener is attached takes effect on the next click.
        if (!SessionState.getCommunicator().getModel().isPermissionFinancialStatus()) {
            a.showMessageDialog(
                    a.getString(R.string.TbClient_confirmNotAllowed),
                    a.getString(R.string.TbClient_confirmNotAllowedRecoverySuggestion)
            );
        } else {
            Intent intent = new Intent(a, AccountListListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(intent);
        }
    }

    public AccountListLaunchListener(final DashboardActivity activity) {
        this.activity = activity;
    }
}
