/*
 * Drives the payment list's contextual action mode, which signs, VEU-cancels or sends the selected
 * orders and acts as the receiver of the web service requests it starts. On send, the selected
 * orders go into sendOrders and a confirmation dialog appears. SendConfirmListener then submits
 * the order at sendIndex. On sign, showSignDialog loads signOrders and asks for the signature
 * password, then signs the order at signIndex locally. A VEU order gets a VEU sign or cancel
 * request. Any other order is first marked for signing, then signed again and its signature is
 * sent. Responses advance the shared index and notify veuCallback or signatureCallback. Three
 * wrong passwords lock the app.
 */
package app.payment.signing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbOrder;
import com.allevel.tembanking.tlib.TbVeuBank;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.LockedAppActivity;
import com.allevel.tembanking.ui.main.PaymentListActivity;

import app.session.SessionState;
import app.ui.guard.StepCallback;
import app.ui.guard.SignatureStepCallback;
import app.ui.guard.ThemeColors;
import app.util.ViewUtils;

public class SigningActionMode implements ActionMode.Callback, TbResponseReceiver {

    /**
     * Action kinds passed to showResult; the numbers in the comments are the constants' ordinals.
     */
    public enum SigningAction {
        SIGN,                //0
        SIGN_SEND,           //1
        SEND,                //2
        VEU_SIGN,            //3
        CANCEL_JOB           //4
    }


    public Context context;
    public OrderListAdapter adapter;
    public PaymentListActivity.ListMode listType;
    public int sendIndex;                    // marks next order to be sent
    public int signIndex;                    // marks next order to be signed and sent
    /**
     * Orders picked by the send action, indexed by sendIndex; set to null when the action mode
     * ends in SEND mode.
     */
    public TbOrder[] sendOrders;
    /**
     * Orders for signing or a VEU action, reloaded on every showSignDialog call and indexed by
     * signIndex.
     */
    public TbOrder[] signOrders;
    public Menu menu;
    /**
     * The alert currently owned by this mode; ErrorDialogRunnable also stores its error dialog
     * here.
     */
    public AlertDialog dialog;
    /**
     * True when any order in signOrders disallows sending; set by showSignDialog and reset to
     * false when the action mode ends.
     */
    public boolean sendBlocked = false;
    /**
     * Recreated on each showProgressDialog call; a MARK_FOR_SIGNING response is acted on only
     * while this dialog is showing.
     */
    public ProgressDialog progressDialog;
    /**
     * Set only on the non-VEU sign path; both response handlers cast it to SignStepCallback for
     * signature and mark-for-signing results.
     */
    public SignatureStepCallback signatureCallback;
    /**
     * Receives SEND_ORDER, VEU_SIGN_ORDER and VEU_CANCEL_ORDER outcomes; set just before each such
     * request is submitted.
     */
    public StepCallback veuCallback;

    /**
     * context is cast to PaymentListActivity throughout the class, so it must be one.
     */
    public SigningActionMode(Context context, OrderListAdapter adapter, PaymentListActivity.ListMode listMode) {
        this.context = context;
        this.adapter = adapter;
        listType = listMode;
    }

    /**
     * runOnUiThread runs the snackbar runnable directly on the UI thread and otherwise posts it,
     * so this may be called from any thread.
     */
    public static void showResult(SigningActionMode signer, SigningAction action) {
        ((PaymentListActivity) signer.context).runOnUiThread(new ShowResultSnackbarRunnable(signer, action));
    }

    /**
     * Same UI-thread hop as showResult, for the error dialog.
     */
    public static void showErrorDialog(SigningActionMode signer) {
        ((PaymentListActivity) signer.context).runOnUiThread(new ErrorDialogRunnable(signer));
    }

    /**
     * Returns true at the first order whose isSendAllowed is false. An empty array gives false; a
     * null signOrders throws a NullPointerException.
     */
    public final boolean hasUnsendableOrders() {
        for (int i = 0; i < signOrders.length; i++)
            if (!signOrders[i].isSendAllowed())
                return true;
        return false;
    }

    /**
     * Builds a new non-cancelable spinner dialog each call. The array whose length picks the
     * message must be non-null: sendOrders for a SEND list, signOrders otherwise. Every branch
     * sets the singular title.
     */
    public final void showProgressDialog(boolean isVeuCancel) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the dialog makes a later MARK_FOR_SIGNING response skip signing and
                // sending, since that branch checks isShowing.
                progressDialog.dismiss();
                ((PaymentListActivity) context).finishSelection();
                ((PaymentListActivity) context).reloadOrders();
            }
        });

        // For example, a SEND list with 3 sendOrders gets the plural initial message, and a VEU
        // cancel of 1 order gets the cancel-job singular message.
        if (listType == PaymentListActivity.ListMode.SEND) {
            if (sendOrders.length == 1) {
                progressDialog.setTitle(R.string.ProgressAlert_StatusMessage_Title_Singular);
                progressDialog.setMessage(context.getString(R.string.ProgressAlert_InitialMessage_Singular));
            } else {
                progressDialog.setTitle(R.string.ProgressAlert_StatusMessage_Title_Singular);
                progressDialog.setMessage(context.getString(R.string.ProgressAlert_InitialMessage_Plural));
            }
        } else {
            // List type is signing, VEU sign or VEU cancel job.
            if (isVeuCancel) {
                if (signOrders.length == 1) {
                    progressDialog.setTitle(R.string.ProgressAlert_StatusMessage_Title_Singular);
                    progressDialog.setMessage(context.getString(R.string.ProgressAlert_InitialMessage_CancelJob_Singular));
                } else {
                    progressDialog.setTitle(R.string.ProgressAlert_StatusMessage_Title_Singular);
                    progressDialog.setMessage(context.getString(R.string.ProgressAlert_InitialMessage_CancelJob_Plural));
                }
            } else {
                // Tested as != 1, so an empty array also gets the plural message.
                if (signOrders.length != 1) {
                    progressDialog.setTitle(R.string.ProgressAlert_StatusMessage_Title_Singular);
                    progressDialog.setMessage(context.getString(R.string.ProgressAlert_InitialMessage_Plural));
                } else {
                    progressDialog.setTitle(R.string.ProgressAlert_StatusMessage_Title_Singular);
                    progressDialog.setMessage(context.getString(R.string.ProgressAlert_InitialMessage_Singular));
                }
            }
        }

        progressDialog.show();
    }

    /**
     * Routes a failed request by its type. Send and VEU steps are rejected through veuCallback.
     * Signature and mark-for-signing failures show the error dialog. A failed reset pairing is
     * only logged. Other types are logged as errors.
     */
    @Override
    public void errorForRequest(WebserviceOperation webserviceOperation, String statusMessage, String errorMessage) {
        if (webserviceOperation.getType() == WebserviceOperation.Type.SEND_ORDER) {
            veuCallback.onRejected();
        } else if (webserviceOperation.getType() == WebserviceOperation.Type.SEND_SIGNATURE) {
            // The dialog is shown for the signer held by the current SignStepCallback, which the
            // non-VEU sign path sets before submitting.
            showErrorDialog(((SignStepCallback) signatureCallback).signer);
        } else if (webserviceOperation.getType() == WebserviceOperation.Type.MARK_FOR_SIGNING) {
            showErrorDialog(((SignStepCallback) signatureCallback).signer);
        } else if (webserviceOperation.getType() == WebserviceOperation.Type.VEU_SIGN_ORDER ||
                webserviceOperation.getType() == WebserviceOperation.Type.VEU_CANCEL_ORDER) {
            veuCallback.onRejected();
        } else if (webserviceOperation.getType() == WebserviceOperation.Type.RESET_PAIRING) {
            TbLog.logDebug("Don't report failed ResetPairing to user, just cancel.");
            SessionState.getCommunicator().getClient().clearFailed();
        } else {
            TbLog.logError("Unhandled webservice operation type for " + webserviceOperation);
        }

        // Runs after every branch, including unhandled types, so clearFailed is called on the
        // client for each failure.
        SessionState.getCommunicator().getClient().clearFailed();
    }

    /**
     * sign and cancel open the password dialog, cancel with isCancel true; send asks for
     * confirmation first. Every item, known or not, returns true as handled.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.sign: {
                showSignDialog(false, false);
                return true;
            }
            case R.id.cancel: {
                showSignDialog(false, true);
                return true;
            }
            case R.id.send: {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // A snapshot of the orders selected for sending. sendIndex restarts at 0 so that
                // the first order goes out first.
                sendOrders = SessionState.getCommunicator().getModel().getSelectedOrdersToBeSent();
                sendIndex = 0;

                LayoutInflater inflater = ((PaymentListActivity) context).getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                builder.setView(dialogView);

                TextView textView = dialogView.findViewById(R.id.dialog_message);
                // The wording is singular only when exactly one order is selected; 0 or 2 or more
                // use the plural texts.
                if (SessionState.getCommunicator().getModel().getSelectedOrdersToBeSentCount() == 1) {
                    builder.setTitle(R.string.Payment_SendPaymentAlert_Title);
                    textView.setText(R.string.Payment_SendPaymentAlert_Message);
                } else {
                    builder.setTitle(R.string.Payment_SendPaymentAlert_Title_Plural);
                    textView.setText(R.string.Payment_SendPaymentAlert_Message_Plural);
                }

                EditText edit = dialogView.findViewById(R.id.password);
                // custom_dialog is shared with the sign prompt; sending needs no password, so the
                // field is removed from the layout.
                edit.setVisibility(View.GONE);

                builder.setPositiveButton(R.string.Payment_SendPaymentAlert_SendButton, new SendConfirmListener(this));
                // A null listener still lets Cancel dismiss the dialog without any further action.
                builder.setNegativeButton(R.string.Button_Cancel, null);

                dialog = builder.create();
                dialog.show();
                ThemeColors.styleAlertDialogTitle(dialog);
                return true;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Inflates the menu and keeps it in the menu field for onPrepareActionMode. Items are shown by
     * position, not by id. SIGN shows item 1, SEND shows item 2 and VEU shows items 0 and 1.
     * TRANSMITTED only logs and leaves the inflated visibility.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        final MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.action_mode_menu, menu);
        this.menu = menu;

        switch (((PaymentListActivity) context).mode) {
            case SIGN: {
                this.menu.getItem(0).setVisible(false);
                this.menu.getItem(1).setVisible(true);
                this.menu.getItem(2).setVisible(false);
                break;
            }
            case SEND: {
                this.menu.getItem(0).setVisible(false);
                this.menu.getItem(1).setVisible(false);
                this.menu.getItem(2).setVisible(true);
                break;
            }
            case TRANSMITTED: {
                TbLog.logError("Transmitted list does not offer action mode");
                break;
            }
            case VEU: {
                this.menu.getItem(0).setVisible(true);
                this.menu.getItem(1).setVisible(true);
                this.menu.getItem(2).setVisible(false);
                break;
            }
        }
        return true;
    }

    /**
     * The first switch clears selections according to the adapter's list mode. The second resets
     * this object's index, order array and sendBlocked according to the activity's mode. The
     * selection is then finished in the activity.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        switch (adapter.listMode) {
            case SIGN: {
                SessionState.getCommunicator().getModel().deselectAllOrdersToBeSigned();
                break;
            }
            case SEND: {
                SessionState.getCommunicator().getModel().deselectAllOrdersToBeSent();
                break;
            }
            case TRANSMITTED: {
                TbLog.logError("Transmitted list does not offer selection.");
                break;
            }
            case VEU: {
                // VEU selections are held by the adapter's veuBank, not by the model.
                adapter.veuBank.deselectAllOrders();
                break;
            }
        }

        switch (((PaymentListActivity) context).mode) {
            case SIGN: {
                signIndex = 0;
                signOrders = null;
                sendBlocked = false;
                break;
            }
            case SEND: {
                sendIndex = 0;
                sendOrders = null;
                sendBlocked = false;
                break;
            }
            case TRANSMITTED: {
                TbLog.logError("list of transaction does not offer action mode.");
                break;
            }
            case VEU: {
                // VEU uses the same signIndex and signOrders as SIGN, so it resets the same
                // fields.
                signIndex = 0;
                signOrders = null;
                sendBlocked = false;
                break;
            }
        }

        ((PaymentListActivity) context).finishSelection();
    }

    /**
     * Uses the menu stored by onCreateActionMode rather than the parameter, and needs at least
     * three items. They are disabled while the activity refreshes and enabled otherwise.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        if (((PaymentListActivity) context).refreshing) {
            this.menu.getItem(0).setEnabled(false);
            this.menu.getItem(1).setEnabled(false);
            this.menu.getItem(2).setEnabled(false);
        } else {
            this.menu.getItem(0).setEnabled(true);
            this.menu.getItem(1).setEnabled(true);
            this.menu.getItem(2).setEnabled(true);
        }
        return true;
    }

    /**
     * On success, advances the shared index for the step and notifies the matching callback. Reset
     * pairing needs no update, and unknown types are logged.
     */
    @Override
    public void receivedResponseForRequest(WebserviceOperation webserviceOperation) {
        if (webserviceOperation.getType() == WebserviceOperation.Type.SEND_ORDER) {
            // Incremented before onAccepted, so the callback already sees the index of the next
            // order.
            ++sendIndex;
            veuCallback.onAccepted();
        } else if (webserviceOperation.getType() == WebserviceOperation.Type.SEND_SIGNATURE) {
            // signIndex moves past the signed order before the callback runs.
            ++signIndex;
            ((SignStepCallback) signatureCallback).onAccepted();
        } else if (webserviceOperation.getType() == WebserviceOperation.Type.MARK_FOR_SIGNING) {
            // The order is marked: sign it again and send the signature while the progress dialog is still open.
            SignStepCallback callback = (SignStepCallback) signatureCallback;
            // If the progress dialog was cancelled meanwhile, this order is neither signed again
            // nor sent.
            if (callback.signer.progressDialog.isShowing()) {
                SigningActionMode owner = callback.signer;
                // If signing fails at this point, nothing is sent and the step is rejected.
                if (owner.signOrders[owner.signIndex].signWithSignatureKey(callback.password)) {
                    WebserviceOperation sendSignature = SessionState.getCommunicator().createSendSignatureOperation(
                            callback.signer.signOrders[callback.signer.signIndex], callback.signAndSend);
                    sendSignature.receiver = callback.signer;
                    ViewUtils.submitOperation(sendSignature);
                } else {
                    callback.onRejected();
                }
            }
        } else if (webserviceOperation.getType() == WebserviceOperation.Type.VEU_SIGN_ORDER ||
                webserviceOperation.getType() == WebserviceOperation.Type.VEU_CANCEL_ORDER) {
            // The bank is looked up by the activity's bankParameterIndex. deleteOrder receives
            // signIndex before the increment, so the first reply calls deleteOrder(0) and
            // signIndex becomes 1.
            TbVeuBank veuBank = SessionState.getCommunicator().getModel().getVeuBank(((PaymentListActivity) context).bankParameterIndex);
            veuBank.deleteOrder(signIndex);
            ++signIndex;
            veuCallback.onAccepted();
        } else if (webserviceOperation.getType() == WebserviceOperation.Type.RESET_PAIRING) {
            TbLog.logDebug("No need to update anything because of response of ResetPairing");
            return;
        } else {
            TbLog.logError("Unhandled webservice operation type for " + webserviceOperation);
        }
    }

    /**
     * Reloads signOrders from the VEU bank or from the model and resets signIndex to 0. It then
     * builds a non-cancelable password dialog. wasWrongPassword changes only the message text.
     * isCancel switches the title and the positive label to VEU-cancel wording. The method calls
     * itself again for an empty password, or for a wrong one while attempts remain.
     */
    public final void showSignDialog(final boolean wasWrongPassword, final boolean isCancel) {
        if (listType == PaymentListActivity.ListMode.VEU) {
            TbVeuBank veuBank = SessionState.getCommunicator().getModel().getVeuBank(((PaymentListActivity) context).bankParameterIndex);
            signOrders = veuBank.getSelectedOrders();
        } else {
            signOrders = SessionState.getCommunicator().getModel().getSelectedOrdersToBeSigned();
        }
        signIndex = 0;

        sendBlocked = hasUnsendableOrders();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((PaymentListActivity) context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView);
        // Chooses the singular or plural title by whether exactly one order is present, then
        // cancel or sign wording by isCancel.
        builder.setTitle(signOrders.length == 1 ? (isCancel ? R.string.SignableAlerts_TitleVeuCancel : R.string.SignableAlerts_TitlePayment) : (isCancel ? R.string.SignableAlerts_TitleVeuCancel_Plural : R.string.SignableAlerts_TitlePayments));
        TextView textView = dialogView.findViewById(R.id.dialog_message);
        // The stored count of wrong signature entries; three are allowed, so the remaining count
        // is 3 - errorsCount. After one wrong entry the count is 1 and 2 attempts are shown; at 2
        // the one-attempt-left text is used.
        int errorsCount = EncryptedDatabase.getSignPwdCount();
        if (wasWrongPassword) {
            if (errorsCount != 2) {
                textView.setText(context.getString(R.string.SignableAlerts_MessageForWrongPasswordWithLeftAttempts, 3 - errorsCount));
            } else {
                textView.setText(context.getString(R.string.SignableAlerts_MessageForWrongPasswordWithOneAttemptLeft));
            }
        } else {
            if (errorsCount != 2) {
                // On a fresh prompt after earlier wrong entries, the remaining count is shown; 0
                // gets the plain message.
                if (errorsCount > 0) {
                    textView.setText(context.getString(R.string.SignableAlerts_MessageWithLeftAttempts, 3 - errorsCount));
                } else {
                    textView.setText(R.string.SignableAlerts_Message);
                }
            } else {
                textView.setText(context.getString(R.string.SignableAlerts_MessageWithOneAttemptLeft));
            }
        }
        final EditText passwordField = dialogView.findViewById(R.id.password);
        // Matches the keyboard to how the signature password was created: a numeric password field
        // for digits only, otherwise a text password field.
        if (SessionState.getCommunicator().getModel().isSignPwdWasCreatedWithDigitsOnly()) {
            passwordField.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        ThemeColors.tintEditText(passwordField);

        // Shared by the positive Sign/Storno button and the negative Sign and Send button; which
        // tells them apart.
        DialogInterface.OnClickListener signClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = passwordField.getText().toString();

                // An empty entry reopens the same prompt with the flags unchanged.
                if (password.isEmpty()) {
                    showSignDialog(wasWrongPassword, isCancel);
                } else {
                    // Signs only the order at signIndex locally; a false result takes the
                    // wrong-password branch.
                    if (signOrders[signIndex].signWithSignatureKey(password)) {

                        if (listType == PaymentListActivity.ListMode.VEU) {
                            TbVeuBank veuBank = SessionState.getCommunicator().getModel().getVeuBank(((PaymentListActivity) context).bankParameterIndex);
                            // The progress dialog shows before the request goes out; isCancel
                            // selects the cancel-job message.
                            showProgressDialog(isCancel);

                            WebserviceOperation op;
                            if (isCancel) {
                                op = SessionState.getCommunicator().createVeuCancelOrderOperation(
                                        signOrders[signIndex], veuBank);
                            } else {
                                op = SessionState.getCommunicator().createVeuSignOrderOperation(
                                        signOrders[signIndex], veuBank);
                            }

                            op.receiver = SigningActionMode.this;
                            // The callback is installed before submit so the response handlers
                            // find it.
                            veuCallback = new VeuSignStepCallback(SigningActionMode.this, isCancel, password, veuBank);
                            SessionState.getCommunicator().getClient().submit(op);
                        } else {
                            TbLog.logInfo("Correct signature password. Continue to send the requests to Corvex.");
                            // ProgressDialog inherits BUTTON_NEGATIVE from DialogInterface, so
                            // this is true only for the Sign and Send button.
                            boolean signAndSend = (which == ProgressDialog.BUTTON_NEGATIVE);

                            showProgressDialog(false);
                            // Non-VEU orders are first marked for signing. The MARK_FOR_SIGNING
                            // response then signs again with the stored password and sends the
                            // signature.
                            WebserviceOperation operation = SessionState.getCommunicator().createMarkForSigningOperation(signOrders[signIndex]);
                            operation.receiver = SigningActionMode.this;
                            signatureCallback = new SignStepCallback(SigningActionMode.this, password, signAndSend);
                            SessionState.getCommunicator().getClient().submit(operation);
                        }
                    } else {
                        // The stored count is checked after the failed signing; below 3, the
                        // prompt returns in its wrong-password form.
                        if (EncryptedDatabase.getSignPwdCount() < 3) {
                            TbLog.logInfo("Incorrect signature password, attempts left. Ask to sign again.");
                            showSignDialog(true, isCancel);
                        } else {
                            // If the user entered the signature pwd wrong 3 times or more, we lock the app.
                            TbLog.logInfo("Incorrect signature password, no attempts left. Lock the app.");

                            // Send reset paring request to the server.
                            WebserviceOperation op = SessionState.getCommunicator().createResetPairingOperation();
                            // With this object as receiver, a failed reset only logs and clears
                            // the failure, and a success changes nothing.
                            op.receiver = SigningActionMode.this;
                            ViewUtils.submitOperation(op);

                            // Update app status in encrypted database.
                            EncryptedDatabase.lockApp(EncryptedDatabase.Status.APP_LOCK_SIGN_PIN, context);

                            // Open the locked app activity.
                            Intent intent = new Intent(context, LockedAppActivity.class);
                            context.startActivity(intent);
                        }
                    }
                }
            }
        };

        // user should enter signature pwd to sign orders, but app won't send these orders to the server.
        builder.setPositiveButton(isCancel ? R.string.Button_StornoTitle : R.string.Button_SignTitle, signClickListener);

        // user should enter signature pwd to sign and send orders to the server.
        if (!signOrders[signIndex].isVeu()) {
            if (!hasUnsendableOrders()) {
                builder.setNegativeButton(R.string.Button_SignAndSendTitle, signClickListener);
            }
        }

        // user just cancels signing list of orders.
        builder.setNeutralButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a SIGN list ends the selection and reloads; in other lists Cancel just
                // closes the dialog.
                if (listType == PaymentListActivity.ListMode.SIGN) {
                    ((PaymentListActivity) context).finishSelection();
                    ((PaymentListActivity) context).reloadOrders();
                }
            }
        });
        // Dialog is not cancelable.
        builder.setCancelable(false);

        dialog = builder.create();
        // FLAG_SECURE keeps the password dialog out of screenshots and out of the recent-apps
        // preview.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (dialog.getWindow() != null) {
                        // Keeps the soft keyboard open whenever the password field has focus.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });

        dialog.show();
        ThemeColors.styleAlertDialogTitle(dialog);

        // Runs after show(), once the dialog's views exist; setTextSize takes the value as 12 sp.
        TextView msgView = dialog.findViewById(android.R.id.message);
        msgView.setTextSize(12);

        // Resizes the window for the keyboard instead of letting it cover the dialog's buttons.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
