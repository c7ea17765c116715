/*
 * One screen drives three signed operations: replacing a device, suspending a subscriber and
 * renewing subscriber keys. The choice comes from the "signable" intent extra. onCreate sets the
 * labels for that type and then fills them from data already marked in the session model, or
 * requests a signable from the server. receivedResponseForRequest either fills the views or clears
 * them and shows a "nothing available" dialog. A tap on the button takes the model's marked
 * signable, asks for the signature password, signs with it and submits the signature. Each wrong
 * password re-prompts, and once the stored count reaches 3 the pairing is reset and the app is
 * locked. The password, error and no-item dialogs all share the single dialog field, which onPause
 * dismisses.
 */
package com.allevel.tembanking.ui.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.session.SessionState;
import app.util.ViewUtils;
import app.ui.guard.ThemeColors;
import app.ui.LoggedInActivity;
import app.ui.callbacks.ReplaceDeviceEnableButtonTask;
import app.ui.callbacks.ReplaceDeviceFillPubDataTask;
import app.ui.callbacks.ReplaceDeviceFillSprDataTask;
import app.ui.callbacks.ReplaceDeviceHideAllTask;
import app.ui.callbacks.ReplaceDeviceHideViewsTask;
import app.ui.callbacks.ReplaceDeviceShowFieldsTask;
import app.ui.callbacks.ReplaceDeviceShowViewsTask;
import app.ui.callbacks.ReplaceDeviceSuccessDialogTask;
import app.util.AppUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbPubData;
import com.allevel.tembanking.tlib.TbSignable;
import com.allevel.tembanking.tlib.TbSprData;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.LockedAppActivity;

/**
 * This class is its own network callback: requestSignable and the sign flow set the operation's
 * receiver to this activity, so responses and errors arrive in the two TbResponseReceiver methods
 * below.
 */
public class ReplaceDeviceSuspendSubscriberActivity extends LoggedInActivity implements TbResponseReceiver
{
    public static final int UNSET = 0;

    /**
     * This is set once in onCreate from the intent extra, and every later branch reads it. If the
     * extra is missing it stays null, no labels are set and no data is requested.
     */
    public SignableType signableType;

    public enum SignableType
    {
        REPLACE_DEVICE,
        SUSPEND_SUBSCRIBER,
        RENEW_SUBSCRIBER_KEYS
    }

    /**
     * This is assigned from the model only when the button is tapped, and the positive button of
     * the password dialog signs it.
     */
    public TbSignable signable;
    /**
     * Whichever dialog was built most recently is kept here (password, error or no-item), so that
     * onPause can dismiss it before the window goes away.
     */
    public AlertDialog dialog;

    public TextView topTextView;
    public TextView topDescriptionTextView;
    public TextView centerTextView;
    public TextView centerDescriptionTextView;
    public TextView bottomTextView;
    public TextView bottomDescriptionTextView;
    public Button replaceSuspendButton;
    public TextView descriptionSceneTextView;
    public TextView networkTextView;
    public ProgressBar networkProgressBar;

    /**
     * This static helper posts the hide-views task onto the given activity's UI thread, so it can
     * be called from any thread.
     */
    public static void postHideViews(ReplaceDeviceSuspendSubscriberActivity activity)
    {
        activity.runOnUiThread(new ReplaceDeviceHideViewsTask(activity));
    }

    /**
     * Like postHideViews, this posts the show-fields task through runOnUiThread so the view
     * changes happen on the UI thread.
     */
    public static void postShowFields(ReplaceDeviceSuspendSubscriberActivity activity)
    {
        activity.runOnUiThread(new ReplaceDeviceShowFieldsTask(activity));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass runs first and may set locked. When it is set, nothing below runs and the
        // view fields stay null.
        super.onCreate(savedInstanceState);

        if (locked)
        {
            return;
        }

        setContentView(R.layout.activity_replace_device_suspend_subscriber);

        // These references are cached in public fields because the ReplaceDevice*Task runnables
        // take the activity and work on its views.
        topTextView = (TextView) findViewById(R.id.top_textView);
        topDescriptionTextView = (TextView) findViewById(R.id.top_description_textView);
        centerTextView = (TextView) findViewById(R.id.center_TextView);
        centerDescriptionTextView = (TextView) findViewById(R.id.center_description_textView);
        bottomTextView = (TextView) findViewById(R.id.bottom_TextView);
        bottomDescriptionTextView = (TextView) findViewById(R.id.bottom_description_textView);
        replaceSuspendButton = (Button) findViewById(R.id.replace_suspend_button);
        descriptionSceneTextView = (TextView) findViewById(R.id.description_scene_textView);
        networkTextView = (TextView) findViewById(R.id.activity_replace_suspend_network_textView);
        networkProgressBar = (ProgressBar) findViewById(R.id.activity_replace_suspend_network_progressBar);

        // Disable the button on page load

        replaceSuspendButton.setEnabled(false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This is the same toolbar found again, only to apply the theme background and title
        // colors.
        Toolbar toolbarToColorize = (Toolbar) findViewById(R.id.toolbar);
        toolbarToColorize.setBackgroundColor(ThemeColors.secondaryColor);
        toolbarToColorize.setTitleTextColor(ThemeColors.infoColor);

        getWindow().setStatusBarColor(ThemeColors.dividerColor);

        // The listener forwards to tappedReplaceSuspendButtonAction. Because the button was
        // disabled just above, taps do nothing until a task such as ReplaceDeviceEnableButtonTask
        // enables it again.
        findViewById(R.id.replace_suspend_button).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                tappedReplaceSuspendButtonAction(v);
            }
        });

        // On the UI thread, runOnUiThread runs this task at once, so every view is hidden before
        // the labels are set and the data is loaded.
        runOnUiThread(new ReplaceDeviceHideAllTask(ReplaceDeviceSuspendSubscriberActivity.this));

        /* Change color here */

        networkProgressBar.getIndeterminateDrawable().setColorFilter(0xFF808080, PorterDuff.Mode.SRC_ATOP);

        // The extra must be a SignableType. A missing extra gives null, and none of the three
        // branches below match.
        signableType = (SignableType) getIntent().getSerializableExtra("signable");

        if (signableType == SignableType.REPLACE_DEVICE)
        {
            // ReplaceDevice initial interface

            setTitle(R.string.ReplaceDeviceSuspendSubscriber_TitleReplaceDevice);
            topTextView.setText("");
            topDescriptionTextView.setText(R.string.ReplaceDeviceSuspendSubscriber_CurrentDevice);
            centerTextView.setText("");
            centerDescriptionTextView.setText(R.string.ReplaceDeviceSuspendSubscriber_FutureDevice);
            replaceSuspendButton.setText(R.string.ReplaceDeviceSuspendSubscriber_ButtonReplaceDevice);
            descriptionSceneTextView.setText(R.string.ReplaceDeviceSuspendSubscriber_ExplanationReplaceDevice);
        }
        else if (signableType == SignableType.SUSPEND_SUBSCRIBER)
        {
            // SuspendSubscriber initial interface

            setTitle(R.string.ReplaceDeviceSuspendSubscriber_TitleSuspendSubscriber);
            topTextView.setText("");
            topDescriptionTextView.setText(R.string.ReplaceDeviceSuspendSubscriber_BankParameterName);
            centerTextView.setText("");
            centerDescriptionTextView.setText(R.string.ReplaceDeviceSuspendSubscriber_CustomerId);
            bottomTextView.setText("");
            bottomDescriptionTextView.setText(R.string.ReplaceDeviceSuspendSubscriber_HostUserId);
            replaceSuspendButton.setText(R.string.ReplaceDeviceSuspendSubscriber_ButtonSuspendSubscriber);
            descriptionSceneTextView.setText(R.string.ReplaceDeviceSuspendSubscriber_ExplanationSuspendSubscriber);
        }
        else if (signableType == SignableType.RENEW_SUBSCRIBER_KEYS)
        {
            // Key renewal shows no field values, so all six label views are emptied and only the
            // explanation text and a Confirm button remain.
            setTitle(R.string.MoreMenu_Entry_RenewSubscriberKeys);
            topTextView.setText("");
            topDescriptionTextView.setText("");
            centerTextView.setText("");
            centerDescriptionTextView.setText("");
            bottomTextView.setText("");
            bottomDescriptionTextView.setText("");
            replaceSuspendButton.setText(R.string.Button_Confirm);
            descriptionSceneTextView.setText(R.string.RenewSubscriberKeys_Description);
        }

        Button replaceDeviceSuspendSubscriberButton = (Button) findViewById(R.id.replace_suspend_button);

        // Create a rounded corner rectangle background

        GradientDrawable shape = (GradientDrawable) replaceDeviceSuspendSubscriberButton.getBackground();
        // This cast needs the button's layout background to be a GradientDrawable; the corner
        // radius comes from AppUtils.dpToPx(8, this).
        shape.setCornerRadius(AppUtils.dpToPx(8, this));
        replaceDeviceSuspendSubscriberButton.setBackground(shape);

        /* we can fill up some of our views from our model so place it here */

        if (signableType == SignableType.REPLACE_DEVICE)
        {
            // The bottom fields are not used when replacing a device

            bottomTextView.setVisibility(View.INVISIBLE);
            bottomDescriptionTextView.setVisibility(View.INVISIBLE);

            // Data already marked in the session model is shown directly, with no server round
            // trip. The server is asked only when nothing is cached.
            final TbPubData pubData = SessionState.getCommunicator().getModel().getMarkedPubData();

            if (pubData != null)
            {
                // Put the fetched data in view

                runOnUiThread(new ReplaceDeviceFillPubDataTask(this, pubData));

            }
            else
            {
                // Nothing cached yet, request the signable from the server.

                requestSignable();
            }

        }
        else if (signableType == SignableType.SUSPEND_SUBSCRIBER)
        {
            // Suspending works like device replacement but reads the marked SPR data, and the
            // bottom row stays visible for its third value.
            final TbSprData sprData = SessionState.getCommunicator().getModel().getMarkedSprData();

            if (sprData != null)
            {
                runOnUiThread(new ReplaceDeviceFillSprDataTask(this, sprData));
            }
            else
            {
                requestSignable();
            }
        }
        else if (signableType == SignableType.RENEW_SUBSCRIBER_KEYS)
        {
            // For key renewal only the presence of marked HCA data is checked. There are no values
            // to display, so the code goes straight to the renew prompt.
            if (SessionState.getCommunicator().getModel().getMarkedHcaData() != null)
            {
                showRenewKeysPrompt();
            }
            else
            {
                requestSignable();
            }
        }
    }

    /* we received some data */

    @Override
    public void receivedResponseForRequest(WebserviceOperation operation)
    {
        // A GET_SIGNABLE reply first hides the pending views and shows the fields, then re-reads
        // the model for the current type, since the request was sent because that data was
        // missing.
        if (operation.getType() == WebserviceOperation.Type.GET_SIGNABLE)
        {
            runOnUiThread(new ReplaceDeviceHideViewsTask(ReplaceDeviceSuspendSubscriberActivity.this));

            runOnUiThread(new ReplaceDeviceShowFieldsTask(this));

            if (signableType == SignableType.REPLACE_DEVICE)
            {
                final TbPubData pubData = SessionState.getCommunicator().getModel().getMarkedPubData();

                // When the reply produced marked data, the views are filled and the method returns
                // before the clear and no-item steps.
                if (pubData != null)
                {
                    // Put the fetched data in view

                    runOnUiThread(new ReplaceDeviceFillPubDataTask(this, pubData));

                    return;
                }
            }
            else if (signableType == SignableType.SUSPEND_SUBSCRIBER)
            {
                // The same check is done for suspension, using the marked SPR data.
                final TbSprData sprData = SessionState.getCommunicator().getModel().getMarkedSprData();

                if (sprData != null)
                {
                    runOnUiThread(new ReplaceDeviceFillSprDataTask(this, sprData));

                    return;
                }
            }
            else if (signableType == SignableType.RENEW_SUBSCRIBER_KEYS)
            {
                // For key renewal, marked HCA data after the reply makes the button usable.
                if (SessionState.getCommunicator().getModel().getMarkedHcaData() != null)
                {
                    showRenewKeysPrompt();

                    return;
                }
            }
            else
            {
                // Unsupported TbSignable then

                return;
            }

            // This is reached only for a known type whose data is still absent after the reply:
            // the values are blanked, the button is disabled, and a dialog whose OK finishes the
            // screen is shown.
            clearFields();
            showNoItemDialog();
        }
        else if (operation.getType() == WebserviceOperation.Type.SEND_SIGNATURE)
        {
            // A successful signature submission only posts the success dialog task, and the
            // screen's fields stay as they are.
            runOnUiThread(new ReplaceDeviceSuccessDialogTask(this));
        }
        else if (operation.getType() == WebserviceOperation.Type.RESET_PAIRING)
        {
            // A reset-pairing reply needs no UI work, because the lock path has already started
            // LockedAppActivity and finished this screen.
            TbLog.logDebug("No need to update anything because of response of ResetPairing");
        }
        else
        {
            TbLog.logWarning("Unhandled response for" + operation);
        }
    }

    /**
     * Requests the signable from the server.
     */

    public final void requestSignable()
    {
        // A get-signable operation is built with the arguments 32 and 0, and its receiver is
        // pointed here so the reply reaches receivedResponseForRequest.
        WebserviceOperation operation = SessionState.getCommunicator().createGetSignableOperation(32, 0);
        operation.receiver = ReplaceDeviceSuspendSubscriberActivity.this;

        SessionState.getCommunicator().getClient().submit(operation);

        // The show-views task is posted after submit, while the request is still pending.
        runOnUiThread(new ReplaceDeviceShowViewsTask(this));
    }

    /**
     * The method builds and shows a non-cancelable password dialog. wrongPassword only chooses the
     * message text, and each retry calls this method again to build a fresh dialog.
     */
    public final void askSignaturePassword(final boolean wrongPassword)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReplaceDeviceSuspendSubscriberActivity.this);

        View layout = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(layout);

        if (signableType == SignableType.REPLACE_DEVICE)
        {
            builder.setTitle(R.string.SignableAlerts_TitleReplaceDevice);
        }
        else if (signableType == SignableType.SUSPEND_SUBSCRIBER)
        {
            builder.setTitle(R.string.SignableAlerts_TitleSuspendSubscriber);
        }
        else if (signableType == SignableType.RENEW_SUBSCRIBER_KEYS)
        {
            builder.setTitle(R.string.SignableAlerts_TitleRenewSubscriberKeys);
        }

        TextView message = (TextView) layout.findViewById(R.id.dialog_message);

        // The message is built from the stored count of failed signature attempts, with 3 allowed
        // in total. With wrongPassword and a count of 1 the text shows 3 - 1 = 2 attempts left. A
        // count of 2 uses the one-attempt-left strings. A count of 0 on a first prompt shows the
        // plain message.
        final int currentCount = EncryptedDatabase.getSignPwdCount();

        if (wrongPassword)
        {
            if (currentCount != 2)
            {
                message.setText(getString(R.string.SignableAlerts_MessageForWrongPasswordWithLeftAttempts, (3 - currentCount)));
            }
            else
            {
                message.setText(getString(R.string.SignableAlerts_MessageForWrongPasswordWithOneAttemptLeft));
            }
        }
        else
        {
            if (currentCount != 2)
            {
                if (currentCount > 0)
                {
                    message.setText(getString(R.string.SignableAlerts_MessageWithLeftAttempts, (3 - currentCount)));
                }
                else
                {
                    message.setText(R.string.SignableAlerts_Message);
                }
            }
            else
            {
                message.setText(getString(R.string.SignableAlerts_MessageWithOneAttemptLeft));
            }
        }

        final EditText passwordField = (EditText) layout.findViewById(R.id.password);

        // The keyboard follows how the signature password was created: a numeric password field
        // for digits-only, otherwise a text password field. Both kinds hide the typed characters.
        if (SessionState.getCommunicator().getModel().isSignPwdWasCreatedWithDigitsOnly())
        {
            passwordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        else
        {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        ThemeColors.tintEditText(passwordField);

        builder.setPositiveButton(R.string.Button_SignTitle, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Check directly if text field is empty.

                String password = passwordField.getText().toString();
                // An empty entry makes no sign attempt, so the attempt count does not change; the
                // same prompt is shown again with the same wrongPassword flag.
                if (password.isEmpty())
                {
                    // If empty, we should always ask for password again
                    askSignaturePassword(wrongPassword);
                    return;
                }
                else
                {
                    /* check that the signature was correct */

                    if (signable.signWithSignatureKey(password))
                    {
                        // Signing succeeded, so the signed signable is submitted. Its reply
                        // arrives as SEND_SIGNATURE in receivedResponseForRequest.
                        TbLog.logInfo("Correct signature password. Continue to send the request to tembanking.");

                        WebserviceOperation operation = SessionState.getCommunicator().createSendSignatureOperation(signable, false);
                        operation.receiver = ReplaceDeviceSuspendSubscriberActivity.this;

                        ViewUtils.submitOperation(operation);
                    }
                    else
                    {
                        // Lock the app if no attempts are left.

                        final int currentCount = EncryptedDatabase.getSignPwdCount();

                        // The count is read again after the failed sign call rather than reusing
                        // the value from when the prompt was built. A count of 3 or more ends the
                        // flow, and anything lower re-prompts with the wrong-password text.
                        if (currentCount >= 3)
                        {
                            TbLog.logInfo("Incorrect signature password, no attempts left. Lock the app.");

                            // The reset-pairing request is submitted before the app is locked. Its
                            // reply and error handlers here do no UI work beyond clearing a failed
                            // request.
                            WebserviceOperation operation = SessionState.getCommunicator().createResetPairingOperation();
                            operation.receiver = ReplaceDeviceSuspendSubscriberActivity.this;

                            ViewUtils.submitOperation(operation);

                            // Lock the app.
                            EncryptedDatabase.lockApp(EncryptedDatabase.Status.APP_LOCK_SIGN_PIN, ReplaceDeviceSuspendSubscriberActivity.this);

                            // After locking, the app moves to LockedAppActivity and this screen is
                            // finished. The early return keeps the re-prompt from running.
                            Intent intent = new Intent(ReplaceDeviceSuspendSubscriberActivity.this, LockedAppActivity.class);
                            startActivity(intent);

                            finish();

                            return;
                        }
                        else
                        {
                            TbLog.logInfo("Incorrect signature password, attempts left. Ask to sign again.");

                            // wrong password so pass true here
                            askSignaturePassword(true);
                        }
                    }
                }
            }
        });

        builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancelling the password leaves the whole screen instead of just closing the
                // dialog.
                finish();
            }
        });

        // Back presses and outside taps cannot dismiss the dialog, so only Sign or Cancel can
        // close it.
        builder.setCancelable(false);
        dialog = builder.create();

        // Prevent screenshots of the password dialog
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // When the password field gains focus, the soft keyboard is forced open. The null check
        // guards a dialog whose window is already gone.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    if (dialog.getWindow() != null)
                    {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });

        // The title styling is applied before show, on the dialog just created.
        ThemeColors.styleAlertDialogTitle(dialog);

        dialog.show();

        final TextView dialogMessage = (TextView) dialog.findViewById(android.R.id.message);
        dialogMessage.setTextSize(12);

        // Once the dialog is showing, its window resizes for the keyboard so the buttons are not
        // covered.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * No dialog is shown here. Only the button-enable task is posted, and the password prompt
     * appears when the user taps the button.
     */
    public final void showRenewKeysPrompt()
    {
        runOnUiThread(new ReplaceDeviceEnableButtonTask(this));
    }

    /* we received an error */

    @Override
    public void errorForRequest(WebserviceOperation operation, final String title, final String message)
    {
        // A failed reset-pairing request is dropped from the client's failed queue without any
        // dialog, because this screen has already finished for the lock.
        if (operation.getType() == WebserviceOperation.Type.RESET_PAIRING)
        {
            TbLog.logDebug("No need to update anything because of failed response of" + operation);

            /* Cancel the pending request. */

            SessionState.getCommunicator().getClient().clearFailed();
        }
        else
        {
            // The error dialog is built inside runOnUiThread, which runs it at once on the UI
            // thread and queues it otherwise, so the callback may arrive on any thread.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReplaceDeviceSuspendSubscriberActivity.this);

                    builder.setTitle(title);
                    builder.setMessage(message);

                    builder.setPositiveButton(R.string.Button_Retry, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Retry asks the client to resend its failed operations. The result
                            // comes back through the same two callbacks.
                            SessionState.getCommunicator().getClient().retryFailed();
                        }
                    });

                    builder.setNeutralButton(R.string.Button_Cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel discards the failed operation before finishing, so it is not
                            // left pending for a later retry.
                            SessionState.getCommunicator().getClient().clearFailed();
                            finish();
                        }
                    });

                    // The error dialog cannot be dismissed without choosing Retry or Cancel, so a
                    // failed request is always either retried or cleared.
                    builder.setCancelable(false);

                    dialog = builder.create();
                    dialog.show();

                    ThemeColors.styleAlertDialogTitle(dialog);
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        // The dialog is dismissed and the field cleared on every pause, so any open password or
        // error dialog is closed when the screen pauses.
        super.onPause();

        // Dismiss the dialog if open, so we don't have window leaked exception.

        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }

        // Leaving the screen drops the model's marked signable; a mere pause keeps it, since the
        // button reads it when tapped.
        if (isFinishing())
        {
            SessionState.getCommunicator().getModel().clearMarkedSignable();
        }
    }

    /**
     * Asks for the signature password if a signable is present.
     *
     * @param sender the button that was tapped.
     */
    public void tappedReplaceSuspendButtonAction(View sender)
    {
        // The signable is taken from the model at tap time. That is why onPause clears the marked
        // signable only when the activity is finishing.
        signable = SessionState.getCommunicator().getModel().getMarkedSignable();

        if (signable != null)
        {
            askSignaturePassword(false);
        }
        else
        {
            // With nothing marked, the tap only logs an error and no dialog appears.
            TbLog.logError("Nothing signable present.");
        }
    }

    /**
     * Clear the interface when the item collection is nil or doesn't have PubData to update on the text view.
     */
    public final void clearFields()
    {
        // Use UIThread, this method will be called from different places.

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the value views are blanked. The description labels keep their text, so the
                // type's layout stays readable.
                topTextView.setText("");
                centerTextView.setText("");
                bottomTextView.setText("");

                // Also disable the button.
                replaceSuspendButton.setEnabled(false);
            }
        });
    }

    /**
     * Show dialog when there's no item on the list.
     */
    public final void showNoItemDialog()
    {
        // Use UIThread, this method will be called from different places.

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReplaceDeviceSuspendSubscriberActivity.this);

                // Each of the three types gets its own title and message, and OK finishes the
                // screen in every case.
                if (signableType == SignableType.REPLACE_DEVICE)
                {
                    builder.setTitle(R.string.ReplaceDeviceSuspendSubscriber_NoDeviceAvailableTitle);
                    builder.setMessage(R.string.ReplaceDeviceSuspendSubscriber_NoDeviceAvailableMessage);
                    builder.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });
                }
                else if (signableType == SignableType.SUSPEND_SUBSCRIBER)
                {
                    builder.setTitle(R.string.ReplaceDeviceSuspendSubscriber_NoSubscriberAvailableTitle);
                    builder.setMessage(R.string.ReplaceDeviceSuspendSubscriber_NoSubscriberAvailableMessage);
                    builder.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });
                }
                else if (signableType == SignableType.RENEW_SUBSCRIBER_KEYS)
                {
                    builder.setTitle(R.string.SignableAlerts_TitleRenewSubscriberKeys);
                    builder.setMessage(R.string.ReplaceDeviceSuspendSubscriber_NoSubscriberKeysAvailableMessage);
                    builder.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });
                }

                // The dialog is stored in the shared field so onPause can dismiss it.
                dialog = builder.create();
                dialog.show();

                ThemeColors.styleAlertDialogTitle(dialog);
            }
        });
    }
}
