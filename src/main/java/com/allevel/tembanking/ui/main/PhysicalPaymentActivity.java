/*
 * Shows one order, either a payment or a document, with its identifier, creation time, type and
 * amount, and lets the user sign, send or cancel it depending on the PaymentMode the caller put in
 * the intent. onCreate takes the mode and the two indices from the intent or from saved state,
 * then looks the order up in the session model or, in the card reader modes, asks the server for
 * it. It then wires the toolbar, tabs and buttons and calls refreshViews. Every user action builds
 * a WebserviceOperation with this activity as its receiver. Results come back through
 * receivedResponseForRequest or errorForRequest, which update the shared order, snackbar and
 * dialog fields and either hand the outcome to PaymentResultRunnable or redraw the screen.
 * refreshViews and the progress helpers post their work with runOnUiThread, so they can be called
 * from any thread.
 */
package com.allevel.tembanking.ui.main;

import android.support.v4.app.FragmentPagerAdapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.BaseTransientBottomBar;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.guard.ListType;
import app.ui.guard.ThemeColors;
import app.core.http.HttpRequestManager;
import app.session.SessionState;
import app.ui.LoggedInActivity;
import app.payment.signing.AuditInfoFragment;
import app.payment.signing.LogicalPaymentListFragment;
import app.payment.signing.PaymentResultRunnable;
import app.payment.signing.SendOrderClickListener;
import app.payment.signing.SignatureInfoFragment;
import app.util.ViewUtils;
import app.util.AppUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbDocument;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbOrder;
import com.allevel.tembanking.tlib.TbPayment;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.tlib.TbVeuBank;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.LockedAppActivity;
import com.allevel.tembanking.ui.QuitAppActivity;

/**
 * Acts as the drawer's navigation listener and as the TbResponseReceiver set on every operation it
 * submits, so all server results for this screen end up in the two callbacks below.
 */
public class PhysicalPaymentActivity extends LoggedInActivity
        implements NavigationView.OnNavigationItemSelectedListener, TbResponseReceiver {
    public static final int DEFAULT_INDEX = 0;
    public ProgressBar networkProgressBar;
    public TextView networkHint;
    public TextView refreshHint;
    public TextView notAllTransactionsHint;
    public TextView identifierContent;
    public ProgressBar refreshProgressBar;
    public TextView identifierLabel;
    public TextView creationDateLabel;
    public TextView creationDateContent;
    public TextView orderTypeLabel;
    public TextView orderTypeContent;
    public TextView amountContent;
    public Button signButton;
    public Button moreButton;
    public Toolbar toolbar;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Holds the most recently built dialog, whether send confirmation, password prompt or error;
     * onPause dismisses it and clears the field.
     */
    public AlertDialog dialog;
    /**
     * Non-null only while a mark-for-signing request is in flight; tappedSignPayment uses it to
     * ignore repeated taps, and both the success and error paths dismiss it and set it back to
     * null.
     */
    public Snackbar snackbar;
    /**
     * The three tab fragments are created once per activity and handed out by PaymentPagerAdapter;
     * refreshViews pushes the current payment into all of them.
     */
    public final LogicalPaymentListFragment paymentsFragment =
                                                new LogicalPaymentListFragment();
    public final SignatureInfoFragment signaturesFragment =
                                                new SignatureInfoFragment();
    public final AuditInfoFragment auditFragment = new AuditInfoFragment();
    /**
     * Drives which model list the order comes from, which buttons and tabs are shown, and how a
     * SEND_SIGNATURE response is finished.
     */
    public PaymentMode mode;
    /**
     * Index of the VEU bank in the model, used only in VEU mode; -1 when neither the intent nor
     * saved state supplies it.
     */
    public int bankParameterIndex;
    /**
     * Position of the order in the model list chosen by mode; also deleted from the VEU bank's
     * list after a VEU sign or cancel succeeds.
     */
    public int physicalPaymentIndex;
    /**
     * The order being shown; in the card reader modes it stays null until a GET_SIGNABLE response
     * arrives, and it is set to null again after a signature is sent or a refresh is requested.
     */
    public TbOrder order;
    /**
     * Records whether the sign dialog's sign-and-send button was used, so the SEND_SIGNATURE
     * response can pick the matching message or result.
     */
    public boolean signAndSend;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base activity reports the app as locked, no layout is set, so the method
        // returns before any findViewById call.
        if (locked) {
            return;
        }

        setContentView(R.layout.activity_physical_payment);

        networkProgressBar = findViewById(R.id.logical_payment_network_progressBar);
        networkProgressBar.getIndeterminateDrawable().
                setColorFilter(0xff808080, android.graphics.PorterDuff.Mode.SRC_ATOP);
        notAllTransactionsHint = findViewById(R.id.not_all_transactions_fetched_hint_textView);
        networkHint = findViewById(R.id.logical_payment_network_hint);
        refreshHint = findViewById(R.id.physical_payment_refresh_hint_textView);
        refreshProgressBar = findViewById(R.id.payment_network_progressBar);
        identifierLabel = findViewById(R.id.payment_identifier_textView);
        identifierContent = findViewById(R.id.payment_identifier_content_textView);
        creationDateLabel = findViewById(R.id.payment_creation_date_textView);
        creationDateContent = findViewById(R.id.payment_creation_date_content_textView);
        orderTypeLabel = findViewById(R.id.payment_order_type_textView);
        orderTypeContent = findViewById(R.id.payment_order_type_content_textView);
        amountContent = findViewById(R.id.payment_amount_content_textView);
        signButton = findViewById(R.id.payment_sign_payment_button);
        moreButton = findViewById(R.id.more_payment_button);
        toolbar = findViewById(R.id.toolbar);
        // The intent wins; saved state is read only when the intent carries no mode, which is the
        // case when the system recreates the activity without its extras.
        mode = (PaymentMode)getIntent().getSerializableExtra("paymentMode");
        bankParameterIndex = getIntent().getIntExtra("bankParameterIndex", -1);
        physicalPaymentIndex = getIntent().getIntExtra("physicalPaymentIndex", -1);

        // With no mode from either source a fatal error is reported and the whole mode-dependent
        // setup is skipped, leaving order null.
        if (mode == null && savedInstanceState == null) {
            TbLog.showFatalError(this, "Could not get information neither from intent nor saved instance state.");
        } else {
            if (mode == null) {
                mode = (PaymentMode) savedInstanceState.getSerializable("paymentMode");
                bankParameterIndex = savedInstanceState.getInt("bankParameterIndex", -1);
                physicalPaymentIndex = savedInstanceState.getInt("physicalPaymentIndex", -1);
            }
            // The payments fragment gets the same mode and indices so it can locate the same order
            // on its own.
            paymentsFragment.paymentMode = mode;
            paymentsFragment.bankParameterIndex = bankParameterIndex;
            paymentsFragment.physicalPaymentIndex = physicalPaymentIndex;

            // SIGN, SEND and TRANSMITTED read the order from their own model lists using only
            // physicalPaymentIndex, while VEU first picks the bank with bankParameterIndex.
            switch (mode) {
                case SIGN:
                    order = SessionState.getCommunicator().getModel()
                                            .getOrderToBeSigned(physicalPaymentIndex);
                    break;
                case SEND:
                    order = SessionState.getCommunicator().getModel()
                                            .getOrderToBeSent(physicalPaymentIndex);
                    break;
                case TRANSMITTED:
                    order = SessionState.getCommunicator().getModel()
                                            .getOrderTransmitted(physicalPaymentIndex);
                    break;
                case VEU:
                    order = SessionState.getCommunicator().getModel()
                            .getVeuBank(bankParameterIndex).getOrder(physicalPaymentIndex);
                    // Logical payments of a payment are fetched only when none are loaded yet,
                    // and the progress shown further down mirrors this same condition.
                    if (order instanceof TbPayment && ((TbPayment) order).getNumberOfLogicalPayments() == 0) {
                        requestLogicalPayments();
                    }
                    break;
                // CARD_READER reuses a marked order still held by the model; only when there is
                // none does it fall through to LIST_CARD_READER, which always clears the marked
                // signable and requests a fresh one.
                case CARD_READER:
                    order = SessionState.getCommunicator().getModel().getMarkedOrder();
                    if (order != null) {
                        TbLog.logInfo("A payment is present because the user navigated back to this activity and it was destroyed in the meanwhile.");
                        break;
                    }
                    TbLog.logInfo("The app was just logged in or changed to card reader mode, so fetch payment.");
                    // fall through: fetch the payment
                case LIST_CARD_READER:
                    SessionState.getCommunicator().getModel().clearMarkedSignable();
                    // trigger a get_signable request
                    WebserviceOperation op = SessionState.getCommunicator()
                                                  .createGetSignableOperation(32, 0);
                    op.receiver = this;
                    ViewUtils.submitOperation(op);
                    break;
            }
            toolbar.setTitle(R.string.Payment_NavTitle);
        }

        findViewById(R.id.app_bar).setBackgroundColor(getResources().getColor(R.color.colorBackgroundLightGray));
        // This local variable shadows the field; both point to the same R.id.toolbar view.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ThemeColors.secondaryColor);
        toolbar.setTitleTextColor(ThemeColors.infoColor);
        getWindow().setStatusBarColor(ThemeColors.dividerColor);

        notAllTransactionsHint.setTextColor(ThemeColors.textColor);
        refreshHint.setTextColor(ThemeColors.textColor);
        identifierLabel.setTextColor(ThemeColors.textColor);
        identifierContent.setTextColor(ThemeColors.textColor);
        creationDateLabel.setTextColor(ThemeColors.textColor);
        creationDateContent.setTextColor(ThemeColors.textColor);
        orderTypeLabel.setTextColor(ThemeColors.textColor);
        orderTypeContent.setTextColor(ThemeColors.textColor);
        amountContent.setTextColor(ThemeColors.textColor);
        refreshProgressBar.getIndeterminateDrawable().setColorFilter(ThemeColors.textColor,
                PorterDuff.Mode.SRC_ATOP);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Modes other than card reader show an up arrow; card reader mode is a top-level screen
        // with a navigation drawer and stores CARD_READER as the app's state.
        if (mode != PaymentMode.CARD_READER) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } else {
            final DrawerLayout navigationDrawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, navigationDrawer, toolbar,
                                           R.string.NavigationDrawer_Open_Android,
                                           R.string.NavigationDrawer_Close_Android);
            navigationDrawer.setDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
            AppUtils.storeAppState(ListType.CARD_READER);
            // The navigation menu is only set up when the model's compatibility app version is 2
            // or higher.
            if (SessionState.getCommunicator().getModel().getCompatibilityAppVersion() >= 2) {
                AppUtils.setupNavigationMenu(navigationView, getApplicationContext());
            }
        }

        final PaymentPagerAdapter pagerAdapter =
                new PaymentPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.physical_payment_viewPager);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = findViewById(R.id.physical_payment_tabs);
        // In VEU mode the tabs are hidden for payments, and the hint is shown only when fewer
        // transactions were fetched than exist, filled with the fetched and total counts; for a
        // VEU document neither branch runs, so both views keep their layout visibility.
        if (mode == PaymentMode.VEU) {
            if (order instanceof TbPayment) {
                if (((TbPayment)order).isNotAllTransactionsFetched()) {

                    notAllTransactionsHint.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.GONE);
                    notAllTransactionsHint.setText(getString(R.string.Payment_HintNotAllTransactionsFetched,
                                                        ((TbPayment) order).getNumberOfTransactionsFetched(),
                                                        ((TbPayment) order).getTotalNumberOfTransactions()));
                } else {
                    tabLayout.setVisibility(View.GONE);
                    notAllTransactionsHint.setVisibility(View.GONE);
                }
            }
        } else {
            // In every other mode the tabs are bound to the pager and the hint is hidden.
            tabLayout.setupWithViewPager(viewPager);
            notAllTransactionsHint.setVisibility(View.GONE);
            tabLayout.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.payment_sign_payment_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tappedSignPayment(view);
                }
            });

        findViewById(R.id.more_payment_button).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tappedMoreButton(view);
                }
            });
        // The network spinner marks logical payments still being loaded and is hidden again when a
        // logical-payments response arrives. In VEU mode it uses the same zero-count test that
        // triggered requestLogicalPayments above. The card reader modes never show it, because
        // refreshViews uses its own spinner there. Other modes show it for a payment with no
        // logical payments or a null first one, and hide it for documents.
        if (mode == PaymentMode.VEU) {
            if (order instanceof TbPayment &&
                    ((TbPayment)order).getNumberOfLogicalPayments() == 0) {
                showNetworkProgress();
            } else {
                hideNetworkProgress();
            }
        } else {
            if (mode == PaymentMode.LIST_CARD_READER || mode == PaymentMode.CARD_READER) {
                hideNetworkProgress();
            } else {
                if (order instanceof TbPayment &&
                        ((TbPayment)order).getNumberOfLogicalPayments() == 0 ||
                        order instanceof TbPayment &&
                                ((TbPayment)order).getLogicalPayment(0) == null) {
                    showNetworkProgress();
                } else {
                    hideNetworkProgress();
                }
            }
        }

        // Fills the header and fragments for whatever order is known now; with order still null
        // this shows either the spinner or the refresh hint.
        refreshViews();

        // The TabLayout's first child is the strip holding the tab views; each tab gets a
        // transparent background with a 2-pixel gray border, all sharing the same drawable.
        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        GradientDrawable borderDrawable = new GradientDrawable();
        borderDrawable.setColor(Color.TRANSPARENT);
        borderDrawable.setStroke(2, getBaseContext().getColor(android.R.color.darker_gray));
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setBackground(borderDrawable);
        }
    }

    @Override
    public void receivedResponseForRequest(WebserviceOperation operation) {
        if (operation.getType() == WebserviceOperation.Type.GET_SIGNABLE) {
            // The marked order can be null when there is nothing to sign, and refreshViews then
            // shows the refresh hint instead of details.
            order = SessionState.getCommunicator().getModel().getMarkedOrder();
            TbLog.logInfo(ViewUtils.newStringBuilder("file=")
                                                    .append(order).toString());
        } else if (operation.getType() == WebserviceOperation.Type.GET_LOGICAL_PAYMENTS
                        || operation.getType() == WebserviceOperation.Type.VEU_GET_LOGICAL_PAYMENTS) {
            hideNetworkProgress();
        } else if (operation.getType() == WebserviceOperation.Type.SEND_SIGNATURE) {
            // Card reader mode stays on screen to wait for the next order: it clears order and the
            // marked signable, redraws, and shows a snackbar whose text depends on signAndSend.
            if (mode == PaymentMode.CARD_READER) {
                order = null;
                SessionState.getCommunicator().getModel().clearMarkedSignable();
                refreshViews();
                if (signAndSend) {
                    Snackbar.make(findViewById(R.id.physicalPaymentLayout),
                            R.string.Payment_SuccessMessage_SignAndSent,
                            BaseTransientBottomBar.LENGTH_LONG).show();
                } else {
                    Snackbar.make(findViewById(R.id.physicalPaymentLayout),
                            R.string.Payment_SuccessMessage_Sign,
                            BaseTransientBottomBar.LENGTH_LONG).show();
                }
                return;
            } else if (mode == PaymentMode.LIST_CARD_READER) {
                if (order instanceof TbDocument) {
                    if (order.getOrderType().equals("C55")) {
                        TbPreferences.setString("C55","cardReaderResult");
                    } else {
                        TbPreferences.setString("freeOrderSigned","cardReaderResult");
                    }
                } else  {
                    if (signAndSend) {
                        TbPreferences.setString("signedSent","cardReaderResult");
                    } else {
                        TbPreferences.setString("signed","cardReaderResult");
                    }
                }
                finish();
                return;
            }
            // Any other mode hands the outcome to PaymentResultRunnable on the UI thread, as
            // SIGN_SEND or SIGN according to which dialog button was used.
            if (signAndSend) {
                runOnUiThread(new PaymentResultRunnable(this, SignAction.SIGN_SEND));
            } else {
                runOnUiThread(new PaymentResultRunnable(this, SignAction.SIGN));
            }
            return;
        } else if (operation.getType() == WebserviceOperation.Type.VEU_SIGN_ORDER) {
            // The signed or cancelled VEU order is removed from its bank's list at
            // physicalPaymentIndex before the result is shown, so it is no longer listed there.
            SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex).
                    deleteOrder(physicalPaymentIndex);
            runOnUiThread(new PaymentResultRunnable(this, SignAction.VEU_SIGN));
            return;
        } else if (operation.getType() == WebserviceOperation.Type.VEU_CANCEL_ORDER) {
            SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex).
                    deleteOrder(physicalPaymentIndex);
            runOnUiThread(new PaymentResultRunnable(this, SignAction.CANCEL_JOB));
            return;
        } else if (operation.getType() == WebserviceOperation.Type.SEND_ORDER) {
            runOnUiThread(new PaymentResultRunnable(this, SignAction.SEND));
            return;
        } else if (operation.getType() == WebserviceOperation.Type.MARK_FOR_SIGNING) {
            // After a successful mark, the status snackbar is dismissed and cleared so taps are
            // accepted again, and the password dialog opens; this runs on the UI thread because it
            // touches views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    snackbar.dismiss();
                    snackbar = null;
                    showSignDialog(false, false);
                }
            });
            return;
        } else if (operation.getType() == WebserviceOperation.Type.DEMARK_FOR_SIGNING) {
            TbLog.logDebug("Successfully unmarked payment. Nothing to do more.");
            return;
        } else if (operation.getType() == WebserviceOperation.Type.RESET_PAIRING) {
            TbLog.logDebug("Successfully reset pairing. Nothing to do.");
            return;
        } else {
            // Any other operation type is only logged and causes no redraw.
            TbLog.logError("Unhandled response: " + operation);
            return;
        }

        refreshViews();
    }

    // handler for the sign payment button
    public void tappedSignPayment(View v) {
        // The sign button is hidden while order is null, so a tap here is only logged.
        if (order == null) {
            TbLog.logError("Payment not present, but sign payment was tapped. This should not happen.");
            return;
        }

        switch (mode) {
            case CARD_READER:
                showSignDialog(false, false);
                break;
            case SIGN:
                // In SIGN mode an order has to be marked for signing on the server before the
                // password is asked; the marking response opens the dialog.
                if (order.isMarked()) { // payment is already marked for signing
                    showSignDialog(false, false);
                } else { // payment is not marked for signing yet
                    // The snackbar doubles as the in-flight flag for the mark request, so a second
                    // tap before the response does not submit a second request.
                    if (snackbar != null) {
                        TbLog.logInfo("Ignore second tap on 'sign' while MarkPaymentForSigningRequest is being performed.");
                        return;
                    }
                    snackbar = Snackbar.make(findViewById(R.id.physicalPaymentLayout),
                            R.string.Payment_StatusMarking,
                            BaseTransientBottomBar.LENGTH_LONG);
                    snackbar.show();

                    // perform the MarkPaymentForSigningRequest
                    WebserviceOperation markOperation =
                            SessionState.getCommunicator().createMarkForSigningOperation(order);
                    markOperation.receiver = this;
                    ViewUtils.submitOperation(markOperation);
                }
                break;
            case SEND:
                // The send confirmation reuses the password dialog layout with the password field
                // hidden; SendOrderClickListener performs the actual send when the positive button
                // is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                LayoutInflater inflater = getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.custom_dialog, null);
                builder.setView(dialogLayout);
                builder.setTitle(R.string.Payment_SendPaymentAlert_Title);
                EditText passwordInputText = dialogLayout.findViewById(R.id.password);
                passwordInputText.setVisibility(View.GONE);
                final TextView dialogMessage = dialogLayout.findViewById(R.id.dialog_message);
                dialogMessage.setText(R.string.Payment_SendPaymentAlert_Message);

                builder.setPositiveButton(R.string.Payment_SendPaymentAlert_SendButton,
                          new SendOrderClickListener(this));
                builder.setNegativeButton(R.string.Button_Cancel, null);
                dialog = builder.create();

                dialog.show();
                ThemeColors.styleAlertDialogTitle(dialog);
                break;
            case VEU:
                showSignDialog(false, false);
                break;
            case LIST_CARD_READER:
                // A cancelled order in list card reader mode opens the dialog in cancelling mode,
                // which changes its title and positive button label.
                if (order.isCanceled()) {
                    showSignDialog(false, true);
                    break;
                }
                showSignDialog(false, false);
                break;
            // TRANSMITTED ends up here; its sign button is always hidden by refreshViews.
            default:
                TbLog.logError(ViewUtils.newStringBuilder("Invalid mode for sign action: ")
                                                        .append(mode).toString());
                return;
        }
    }

    /**
     * Builds the password prompt used for signing and cancelling. wrongPassword only changes the
     * message, and cancelling changes the title and the positive label. The positive and
     * sign-and-send buttons share one listener, which signs the order locally and then submits the
     * matching operation, re-prompts, or locks the app.
     */
    public final void showSignDialog(final boolean wrongPassword, final boolean cancelling) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.custom_dialog, null);
        builder.setView(dialogLayout);
        if (cancelling) {
            builder.setTitle(R.string.SignableAlerts_TitleVeuCancel);
        } else {
            // Cancelling overrides the title; otherwise a document with order type "C55" gets the
            // cancellation title, any other document the document title, and everything else the
            // payment title.
            builder.setTitle((order instanceof TbDocument) ?
                    (order.getOrderType().equals("C55") ?
                            R.string.SignableAlerts_TitleCancellation:
                            R.string.SignableAlerts_TitleDocument) :
                    R.string.SignableAlerts_TitlePayment);
        }
        final TextView dialogMessage = dialogLayout.findViewById(R.id.dialog_message);
        // The attempts left are shown as 3 minus the stored failure count. For example, with a
        // wrong password and a count of 1 the message reads 2 attempts left, and with a count of 2
        // it switches to the one-attempt-left text.
        int signFailedCount = EncryptedDatabase.getSignPwdCount();
        if (wrongPassword) {
            dialogMessage.setText(signFailedCount != 2 ?
                    getString(R.string.SignableAlerts_MessageForWrongPasswordWithLeftAttempts, 3-signFailedCount) :
                    getString(R.string.SignableAlerts_MessageForWrongPasswordWithOneAttemptLeft));
        } else {
            // With no wrong password just entered, a count of 1 or more shows the attempts-left
            // text, 0 shows the plain message, and 2 shows the one-attempt-left warning.
            if (signFailedCount != 2) {
                if (signFailedCount > 0) {
                    dialogMessage.setText(getString(R.string.SignableAlerts_MessageWithLeftAttempts, 3-signFailedCount));
                } else {
                    dialogMessage.setText(R.string.SignableAlerts_Message);
                }
            } else {
                dialogMessage.setText(getString(R.string.SignableAlerts_MessageWithOneAttemptLeft));
            }
        }
        final EditText passwordInputText = dialogLayout.findViewById(R.id.password);
        // set the input type depending on whether the sign password was created with
        // digits only or with at least one arbitrary keystroke
        passwordInputText.setInputType(SessionState.getCommunicator().getModel().isSignPwdWasCreatedWithDigitsOnly() ?
                                       InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD :
                                       InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ThemeColors.tintEditText(passwordInputText);

        // `which` tells the two buttons apart: BUTTON_NEGATIVE is the sign-and-send button added
        // below, and BUTTON_POSITIVE is sign or storno.
        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = passwordInputText.getText().toString();
                // An empty input reopens the same dialog with the same flags, and no signing
                // attempt is made.
                if (password.isEmpty()) {
                    showSignDialog(wrongPassword, cancelling);
                } else if (order.signWithSignatureKey(password)) {
                    TbLog.logInfo("Correct signature password. Continue to send the request to tembanking.");
                    WebserviceOperation signOperation;
                    // VEU orders go out as VEU cancel or VEU sign operations tied to the bank;
                    // every other mode sends the signature, with signAndSend taken from the button
                    // that was pressed.
                    if (mode == PaymentMode.VEU) {
                        TbVeuBank veuBank = SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex);
                        if (cancelling) {
                            signOperation =
                                    SessionState.getCommunicator().createVeuCancelOrderOperation(order, veuBank);
                        } else {
                            signOperation =
                                    SessionState.getCommunicator().createVeuSignOrderOperation(order, veuBank);
                        }
                    } else {
                        signAndSend = (which == DialogInterface.BUTTON_NEGATIVE);
                        signOperation =
                                SessionState.getCommunicator().createSendSignatureOperation(order, signAndSend);
                    }
                    signOperation.receiver = PhysicalPaymentActivity.this;
                    ViewUtils.submitOperation(signOperation);
                } else {
                    // The failure count is read again after the failed attempt: below 3 the dialog
                    // reopens with the wrong-password text, while at 3 or more the pairing is
                    // reset, the app is locked with the sign-PIN status, and LockedAppActivity
                    // replaces this screen.
                    if (EncryptedDatabase.getSignPwdCount() < 3) {
                        TbLog.logInfo("Incorrect signature password, attempts left. Ask to sign again.");
                        showSignDialog(true, cancelling);
                    } else {
                        TbLog.logInfo("Incorrect signature password, no attempts left. Lock the app.");
                        WebserviceOperation resetOperation =
                                SessionState.getCommunicator().createResetPairingOperation();
                        resetOperation.receiver = PhysicalPaymentActivity.this;
                        ViewUtils.submitOperation(resetOperation);

                        EncryptedDatabase.lockApp(EncryptedDatabase.Status.APP_LOCK_SIGN_PIN, PhysicalPaymentActivity.this);

                        Intent intent = new Intent(PhysicalPaymentActivity.this, LockedAppActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        };

        builder.setPositiveButton(cancelling ? R.string.Button_StornoTitle : R.string.Button_SignTitle,
                                             positiveClickListener);
        // Sign-and-send is offered only for non-VEU orders whose isSendAllowed is true; both other
        // branches leave the dialog with sign and cancel only.
        if (order.isVeu()) {
            // do not send
        } else if (order.isSendAllowed()) {
            builder.setNegativeButton(R.string.Button_SignAndSendTitle, positiveClickListener);
        } else {
            // do not send
        }

        builder.setNeutralButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In SIGN mode the order was marked before this dialog opened, so cancelling
                // submits a demark; a failed demark is dropped silently by errorForRequest.
                if (mode == PaymentMode.SIGN) {
                    WebserviceOperation demarkOperation =
                            SessionState.getCommunicator().createDemarkForSigningOperation(order);
                    demarkOperation.receiver = PhysicalPaymentActivity.this;
                    ViewUtils.submitOperation(demarkOperation);
                }
            }
        });

        // Back and outside taps cannot dismiss the dialog, so the three buttons are the only ways
        // out.
        builder.setCancelable(false);

        dialog = builder.create();
        // FLAG_SECURE keeps the password dialog out of screenshots and off non-secure displays.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Once the password field gains focus, the soft keyboard is asked to stay visible for the
        // dialog window.
        passwordInputText.setOnFocusChangeListener(new EditText.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dialog.show();
        ThemeColors.styleAlertDialogTitle(dialog);

        TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
        messageView.setTextSize(12);

        // Applied after show so the dialog window resizes above the keyboard instead of being
        // covered.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    // handler for the more button
    public void tappedMoreButton(View v) {
        // The more button is visible only in VEU mode, and there it opens the dialog in cancelling
        // mode, which leads to a VEU cancel operation.
        if (order == null) {
            TbLog.logError("Payment not present, but sign payment was tapped. This should not happen.");
            return;
        }
        showSignDialog(false, true);
    }

    @Override
    public void onPause() {
        // Dismissing here runs none of the button listeners, so no demark is sent for a password
        // dialog closed by pausing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TbLog.logDebug("outState="+outState);
        // Uses the same keys that onCreate reads back when the intent has no mode.
        outState.putSerializable("paymentMode", mode);
        outState.putSerializable("bankParameterIndex", bankParameterIndex);
        outState.putInt("physicalPaymentIndex", physicalPaymentIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only card reader mode has the refresh action in the toolbar.
        if (mode == PaymentMode.CARD_READER) {
            getMenuInflater().inflate(R.menu.toolbar_refresh_menu, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.action_refresh) {
            if (mode != PaymentMode.CARD_READER) {
                TbLog.logError("Tapped refresh while not in card reader mode.");
                return false;
            }
            // Refreshing drops the current order and requests a new signable; because the request
            // is then pending, refreshViews shows the spinner until the response arrives.
            SessionState.getCommunicator().getModel().clearMarkedSignable();
            order = null;
            WebserviceOperation op = SessionState.getCommunicator()
                                                    .createGetSignableOperation(32, 0);
            op.receiver = this;
            SessionState.getCommunicator().getClient().submit(op);
            refreshViews();
        }
        return true;
    }

    /**
     * Syncs header views, buttons and the three fragments with order and mode; posted to the UI
     * thread because response callbacks call it too.
     */
    public final void refreshViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (order != null) {
                    refreshHint.setVisibility(View.INVISIBLE);
                    refreshProgressBar.setVisibility(View.INVISIBLE);
                    identifierLabel.setVisibility(View.VISIBLE);
                    identifierContent.setVisibility(View.VISIBLE);
                    creationDateLabel.setVisibility(View.VISIBLE);
                    creationDateContent.setVisibility(View.VISIBLE);
                    orderTypeLabel.setVisibility(View.VISIBLE);
                    orderTypeContent.setVisibility(View.VISIBLE);
                    amountContent.setVisibility(View.VISIBLE);
                    identifierContent.setText(order.getFileIdentifier());
                    creationDateContent.setText(order.getFormattedCreationTime());
                    orderTypeContent.setText(order.getLocalizedOrderType());
                    // Only payments have an amount; documents keep the amount view invisible.
                    if (order instanceof TbPayment) {
                        amountContent.setText(((TbPayment) order)
                                                .getFormattedAmountWithOptionalCurrency());
                    } else {
                        // no amount
                        amountContent.setVisibility(View.INVISIBLE);
                    }
                    switch (mode) {
                        case CARD_READER:
                            signButton.setVisibility(View.VISIBLE);
                            moreButton.setVisibility(View.INVISIBLE);
                            break;
                        case SIGN:
                            signButton.setVisibility(order.isSignAllowed() ?
                                                        View.VISIBLE : View.INVISIBLE);
                            moreButton.setVisibility(View.INVISIBLE);
                            break;
                        case SEND:
                            // SEND mode reuses the sign button as a send button, shown only when
                            // the order allows sending.
                            signButton.setText(R.string.Payment_Button_Send);
                            signButton.setVisibility(order.isSendAllowed() ?
                                    View.VISIBLE : View.INVISIBLE);
                            moreButton.setVisibility(View.INVISIBLE);
                            break;
                        case TRANSMITTED:
                            signButton.setVisibility(View.INVISIBLE);
                            moreButton.setVisibility(View.INVISIBLE);
                            break;
                        case VEU:
                            signButton.setVisibility(View.VISIBLE);
                            moreButton.setVisibility(View.VISIBLE);
                            break;
                        case LIST_CARD_READER:
                            // A cancelled order is shown with the storno label on a red
                            // background, matching the cancelling dialog that tappedSignPayment
                            // opens for it.
                            if (order.isCanceled()) {
                                signButton.setText(R.string.Payment_Button_Storno);
                                signButton.setBackground(getDrawable(R.drawable.button_bg_red));
                            }
                            signButton.setVisibility(View.VISIBLE);
                            moreButton.setVisibility(View.INVISIBLE);
                            break;
                    }
                } else {
                    HttpRequestManager client = SessionState.getCommunicator().getClient();
                    boolean hasPendingRequests;
                    // The client's pendingRequests is read while holding the client as monitor; a
                    // pending request shows the spinner, otherwise the refresh hint is shown.
                    synchronized (client) {
                        hasPendingRequests = !client.pendingRequests.isEmpty();
                    }
                    if (hasPendingRequests) {
                        refreshHint.setVisibility(View.INVISIBLE);
                        refreshProgressBar.setVisibility(View.VISIBLE);
                        identifierLabel.setVisibility(View.INVISIBLE);
                        identifierContent.setVisibility(View.INVISIBLE);
                        creationDateLabel.setVisibility(View.INVISIBLE);
                        creationDateContent.setVisibility(View.INVISIBLE);
                        orderTypeLabel.setVisibility(View.INVISIBLE);
                        orderTypeContent.setVisibility(View.INVISIBLE);
                        amountContent.setVisibility(View.INVISIBLE);
                        signButton.setVisibility(View.INVISIBLE);
                        moreButton.setVisibility(View.INVISIBLE);
                    } else {
                        refreshHint.setVisibility(View.VISIBLE);
                        refreshProgressBar.setVisibility(View.INVISIBLE);
                        identifierLabel.setVisibility(View.INVISIBLE);
                        identifierContent.setVisibility(View.INVISIBLE);
                        creationDateLabel.setVisibility(View.INVISIBLE);
                        creationDateContent.setVisibility(View.INVISIBLE);
                        orderTypeLabel.setVisibility(View.INVISIBLE);
                        orderTypeContent.setVisibility(View.INVISIBLE);
                        amountContent.setVisibility(View.INVISIBLE);
                        signButton.setVisibility(View.INVISIBLE);
                        moreButton.setVisibility(View.INVISIBLE);
                    }
                }

                // Every fragment gets the payment, or null for documents and a missing order;
                // adapters are notified only once a fragment has created one.
                if (order instanceof TbPayment) {
                    final TbPayment payment = (TbPayment)order;
                    paymentsFragment.payment = payment;
                    if (paymentsFragment.adapter != null) {
                        paymentsFragment.listView.setDividerHeight(3);
                        paymentsFragment.adapter.notifyDataSetChanged();
                    }
                    signaturesFragment.payment = payment;
                    if (signaturesFragment.adapter != null) {
                        signaturesFragment.adapter.notifyDataSetChanged();
                    }
                    auditFragment.payment = payment;
                    if (auditFragment.adapter != null) {
                        auditFragment.adapter.notifyDataSetChanged();
                    }
                } else {
                    paymentsFragment.payment = null;
                    if (paymentsFragment.adapter != null) {
                        paymentsFragment.listView.setDividerHeight(3);
                        paymentsFragment.adapter.notifyDataSetChanged();
                    }
                    signaturesFragment.payment = null;
                    if (signaturesFragment.adapter != null) {
                        signaturesFragment.adapter.notifyDataSetChanged();
                    }
                    auditFragment.payment = null;
                    if (auditFragment.adapter != null) {
                        auditFragment.adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Hides the logical-payments spinner and its hint together, posted to the UI thread for use
     * from response callbacks.
     */
    public final void hideNetworkProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                networkProgressBar.setVisibility(View.INVISIBLE);
                networkHint.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Counterpart of hideNetworkProgress, showing both views.
     */
    public final void showNetworkProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                networkProgressBar.setVisibility(View.VISIBLE);
                networkHint.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void errorForRequest(WebserviceOperation operation,
                                final String title, final String message) {
        Runnable runnable;

        // A failed mark is cleared from the client at once, and the user only sees a snackbar; the
        // in-flight snackbar is dismissed and set to null so sign can be tapped again.
        if (operation.getType() == WebserviceOperation.Type.MARK_FOR_SIGNING) {
            TbLog.logInfo("Inform user about failed MarkPaymentForSigning" +
                          " with a Snackbar and cancel the request.");
            SessionState.getCommunicator().getClient().clearFailed();
            runnable = new Runnable() {
                @Override
                public void run() {
                    snackbar.dismiss();
                    snackbar = null;
                    Snackbar.make(findViewById(R.id.physicalPaymentLayout),
                            R.string.Payment_StatusMarkingFailed,
                            BaseTransientBottomBar.LENGTH_LONG).show();
                }
            };
        } else if (operation.getType() == WebserviceOperation.Type.DEMARK_FOR_SIGNING) {
            // Failed demark and reset-pairing requests are cleared without telling the user.
            TbLog.logInfo("Don't report failed DemarkPaymentForSigning to user, just cancel.");
            SessionState.getCommunicator().getClient().clearFailed();
            return;
        } else if (operation.getType() == WebserviceOperation.Type.RESET_PAIRING) {
            TbLog.logDebug("Don't report failed ResetPairingRequest to user, just cancel.");
            SessionState.getCommunicator().getClient().clearFailed();
            return;
        } else {
            // Any other failure shows the given title and message with Retry and Cancel: retry
            // resubmits the failed requests and redraws, while cancel clears them.
            runnable = new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(PhysicalPaymentActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.Button_Retry,
                              new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SessionState.getCommunicator().getClient().retryFailed();
                                    refreshViews();
                                }
                              });
                    builder.setNegativeButton(R.string.Button_Cancel,
                             new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SessionState.getCommunicator().getClient().clearFailed();
                                }
                              });
                    builder.setCancelable(false);

                    PhysicalPaymentActivity.this.dialog = builder.create();
                    PhysicalPaymentActivity.this.dialog.show();
                    ThemeColors.styleAlertDialogTitle(PhysicalPaymentActivity.this.dialog);
                    // Redrawing lets the card reader screen swap its spinner for the refresh hint
                    // when nothing is pending any more.
                    refreshViews();
                }
            };
        }
        runOnUiThread(runnable);
    }

    public final void requestLogicalPayments() {
        // Only payments have logical payments; anything else is logged and no request is made.
        if (!(order instanceof TbPayment)) {
            TbLog.logError("file is not a TbPayment");
            return;
        }
        // Uses the order's own VEU bank with the arguments 32 and 0; the response goes to
        // receivedResponseForRequest, which hides the network spinner.
        WebserviceOperation operation = SessionState.getCommunicator()
                                    .createVeuGetLogicalPaymentsOperation(
                                            (TbPayment)order,
                                            order.getVeuBank(),
                                            32, 0);
        operation.receiver = this;
        ViewUtils.submitOperation(operation);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // AppUtils does the navigation for the chosen item, and the drawer is closed afterwards.
        AppUtils.navigateToItem(item.getItemId(), this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // if navigation panel is open, close it.
        DrawerLayout navigationDrawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first; otherwise card reader mode, being a top-level screen,
        // asks for a double tap to quit, and other modes return to the previous screen.
        if (navigationDrawer.isDrawerOpen(Gravity.START)) {
            navigationDrawer.closeDrawer(Gravity.START);
        } else {
            if (mode == PaymentMode.CARD_READER) {
                QuitAppActivity.quitOnDoubleTap(this);
            } else {
                finish();
            }
        }
    }

    /**
     * Outcomes passed to PaymentResultRunnable after a successful server response.
     */
    public enum SignAction {
        SIGN, SIGN_SEND, SEND, VEU_SIGN, CANCEL_JOB
    }

    /**
     * Passed through the intent and saved state under "paymentMode", so it is stored as a
     * Serializable.
     */
    public enum PaymentMode {
        CARD_READER, SIGN, SEND, TRANSMITTED, VEU, LIST_CARD_READER
    }

    /**
     * Exposes the three shared fragments as fixed tabs in the order payments, signatures, audit;
     * getPageTitle uses the same positions.
     */
    public class PaymentPagerAdapter extends FragmentPagerAdapter {
        public PaymentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // The payments fragment's responseReceiver is set to this activity, so
                    // responses to requests that fragment makes also reach this activity.
                    paymentsFragment.responseReceiver = PhysicalPaymentActivity.this;
                    return paymentsFragment;
                case 1:
                    return signaturesFragment;
                case 2:
                    return auditFragment;
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.Payment_TabTitle_Payments);
                case 1:
                    return getString(R.string.Payment_TabTitle_Signatures);
                case 2:
                    return getString(R.string.Payment_TabTitle_Audit);
                default:
                    return null;
            }
        }
    }
}
