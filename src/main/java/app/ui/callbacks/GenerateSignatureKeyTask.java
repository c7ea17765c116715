/*
 * Creates the signature key from the given password. On success it records whether that password
 * was digits-only and submits an operation that registers the key, with the activity as the
 * operation's receiver. On failure it shows a fatal error, and nothing is recorded or registered.
 */
package app.ui.callbacks;

import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.menu.ChangePasswordActivity;

import app.session.SessionState;
import app.util.ViewUtils;

public class GenerateSignatureKeyTask implements Runnable
{
    public final ChangePasswordActivity activity;
    public final String signaturePassword;

    public GenerateSignatureKeyTask(ChangePasswordActivity activity, String signaturePassword)
    {
        this.activity = activity;
        this.signaturePassword = signaturePassword;
    }

    @Override
    public void run()
    {
        if (EncryptedDatabase.generateSignatureKey(signaturePassword))
        {
            TbLog.logInfo("Signature key generated.");

            // remember if we just created a signature password that consists only of digits
            SessionState.getCommunicator().getModel().setSignPwdWasCreatedWithDigitsOnly(
                    SessionState.getCommunicator().getModel().isPwdNumbersOnly());

            // register signature key
            WebserviceOperation operation = SessionState.getCommunicator().createRegisterSignatureKeyOperation();
            // The receiver is set before the operation is submitted, so the activity is already
            // attached when the response can arrive.
            operation.receiver = activity;
            ViewUtils.submitOperation(operation);
        }
        else
        {
            TbLog.showFatalError(activity, "Could not generate signature password.");
        }
    }
}
