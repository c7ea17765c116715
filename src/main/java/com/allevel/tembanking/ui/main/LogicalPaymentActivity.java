/*
 * Shows one logical payment (its account, due time, transaction count and amount) and a list of
 * its transactions, loaded from the webservice in blocks of 32 as rows are drawn. onCreate gets
 * the payment mode and three indices from the intent, or from saved state when the logical payment
 * index is missing. It then finds the payment in the session model and binds the views. The list
 * adapter draws transactions the logical payment already holds and, for a missing one, submits a
 * get-transactions operation with this activity as receiver. receivedResponseForRequest then
 * redraws the list and hides the progress, while errorForRequest offers retry or cancel. Tapping a
 * fetched row opens TransactionListActivity with the same indices plus the row position.
 */
package com.allevel.tembanking.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.session.SessionState;
import app.ui.guard.ThemeColors;
import app.ui.LoggedInActivity;
import app.payment.signing.HideLogicalPaymentRunnable;
import app.payment.signing.ShowLogicalPaymentRunnable;
import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbLogicalPayment;
import com.allevel.tembanking.tlib.TbOrder;
import com.allevel.tembanking.tlib.TbPayment;
import com.allevel.tembanking.tlib.TbTransaction;
import com.allevel.tembanking.tlib.TembankingComm;
import com.allevel.tembanking.tlib.WebserviceOperation;

/**
 * Implementing TbResponseReceiver lets the submitted webservice operations report back through
 * receivedResponseForRequest and errorForRequest.
 */
public class LogicalPaymentActivity extends LoggedInActivity implements TbResponseReceiver {
    /**
     * Chooses which model list onCreate searches for the payment; the indices are -1 when neither
     * the intent nor saved state supplies them.
     */
    public PhysicalPaymentActivity.PaymentMode paymentMode;
    public int bankParameterIndex;
    public int physicalPaymentIndex;
    public int logicalPaymentIndex;
    /**
     * Stays null until onCreate resolves it; the adapter and click listener dereference it, so the
     * list is only wired up once it is found.
     */
    public TbLogicalPayment logicalPayment;

    public TextView accountTextView;
    public TextView accountContentTextView;
    public TextView dueDateTextView;
    public TextView dueDateContentTextView;
    public TextView transactionsTextView;
    public TextView transactionsContentTextView;
    public TextView amountContentTextView;

    public ListView transactionListView;
    /**
     * Rows are resolved by position straight from logicalPayment rather than through getItem or
     * getItemId.
     */
    public BaseAdapter transactionAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // The intent flag is read on every call; a confidential list reports zero rows, so
            // getView never runs and nothing is fetched for it.
            boolean isConfidential = getIntent().getBooleanExtra("isConfidential", false);
            return isConfidential ? 0 : logicalPayment.getNumberOfTransactions();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = ViewUtils.inflate(parent, R.layout.list_item_transaction, parent, false);
            }

            // A null transaction means that position has not been fetched yet.
            TbTransaction transaction = logicalPayment.getTransaction(position);
            if (transaction != null) {
                TextView textView;
                textView = (TextView)convertView.findViewById(
                        R.id.transaction_item_account_content_textView);
                textView.setText(transaction.getBeneficiaryAccountId());

                textView = (TextView)convertView.findViewById(
                        R.id.transaction_item_beneficiary_content_textView);
                textView.setText(transaction.getBeneficiary());

                textView = (TextView)convertView.findViewById(
                        R.id.transaction_item_amount_content_textView);
                textView.setText(transaction.getFormattedAmountWithOptionalCurrency());
            }
            else { //if data was'nt fetched from webservice
                // A recycled row keeps no texts of the transaction it showed before.
                ((TextView)convertView.findViewById(R.id.transaction_item_account_content_textView)).setText("");
                ((TextView)convertView.findViewById(R.id.transaction_item_beneficiary_content_textView)).setText("");
                ((TextView)convertView.findViewById(R.id.transaction_item_amount_content_textView)).setText("");
                // The row's block start is derived from the position, e.g. position 45 gives
                // (45/32)*32 = 32, so rows 32 to 63 are requested, while position 10 gives offset
                // 0.
                int numrow=32;
                int offset=((position/numrow)*numrow);
                // The operation is built from the logical payment, its payment and that payment's
                // VEU bank, plus the block size and offset.
                TembankingComm communicator = SessionState.getCommunicator();
                WebserviceOperation op = communicator.createGetTransactionsOperation(
                        logicalPayment, logicalPayment.getPayment(), logicalPayment.getPayment().getVeuBank(), numrow, offset);
                // Setting the receiver routes the reply to receivedResponseForRequest, which
                // redraws the list so this row finds its transaction, or to errorForRequest on
                // failure.
                op.receiver=LogicalPaymentActivity.this;
                ViewUtils.submitOperation(op);
            }

            return convertView;
        }
    };

    /**
     * Opens the transaction list for a tapped row, passing the same mode and indices so the next
     * screen can find the transaction by the same lookup path.
     */
    public AdapterView.OnItemClickListener transactionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TbTransaction transaction = logicalPayment.getTransaction(position);
            // Rows still waiting for data are logged and ignored, since there is no transaction to
            // show.
            if (transaction == null) {
                TbLog.logInfo("User tapped transaction at position " + position + " which is not yet fetched.");
                return;
            }

            Intent intent = new Intent(LogicalPaymentActivity.this, TransactionListActivity.class);
            intent.putExtra("paymentMode", paymentMode);
            intent.putExtra("bankParameterIndex", bankParameterIndex);
            intent.putExtra("physicalPaymentIndex", physicalPaymentIndex);
            intent.putExtra("logicalPaymentIndex", logicalPaymentIndex);
            intent.putExtra("transactionIndex", position);
            startActivity(intent);
        }
    };

    public ProgressBar networkProgressBar;
    public TextView networkStatusTextView;

    public TextView confidentialHintTextView;

    /**
     * Index of the first transaction; onCreate checks it to decide whether data is already loaded
     * or the loading indicator must show.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * The hiding is posted to the UI thread, so this can be called from a webservice callback as
     * well as from UI code.
     */
    public static void hideProgress(LogicalPaymentActivity logicalPaymentActivity) {
        logicalPaymentActivity.runOnUiThread(new HideLogicalPaymentRunnable(logicalPaymentActivity));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the inherited locked flag is set, onCreate stops after the superclass call and none
        // of the views or fields below are set up.
        if (locked) { return; }

        setContentView(R.layout.activity_logical_payment);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Missing extras leave the indices at -1; only logicalPaymentIndex is checked below to
        // detect that case.
        this.paymentMode = (PhysicalPaymentActivity.PaymentMode)getIntent().getSerializableExtra("paymentMode");
        this.bankParameterIndex = getIntent().getIntExtra("bankParameterIndex", -1);
        this.physicalPaymentIndex = getIntent().getIntExtra("physicalPaymentIndex", -1);
        this.logicalPaymentIndex = getIntent().getIntExtra("logicalPaymentIndex", -1);

        // The do/while(false) lets each failed lookup break out of the payment search after
        // showing the error. Without a logical payment the view setup below is skipped.
        do {
            if (logicalPaymentIndex < 0) {
                // Restoring replaces all four values with those written by onSaveInstanceState, so
                // the mode and other indices come from saved state too.
                if (savedInstanceState != null) {
                    TbLog.logInfo("The activity is resumed after being destroyed.");
                    this.paymentMode = (PhysicalPaymentActivity.PaymentMode)
                            savedInstanceState.getSerializable("paymentMode");
                    this.bankParameterIndex = savedInstanceState.getInt("bankParameterIndex", -1);
                    this.physicalPaymentIndex = savedInstanceState.getInt("physicalPaymentIndex", -1);
                    this.logicalPaymentIndex = savedInstanceState.getInt("logicalPaymentIndex", -1);
                } else {
                    TbLog.showFatalError(this, "Could not get information neither from intent nor " +
                            "saved instance state.");
                    break;
                }
            }

            TbPayment payment = null;
            // CARD_READER and LIST_CARD_READER both take the marked payment and ignore the
            // indices; SIGN, SEND and TRANSMITTED index their order lists by physicalPaymentIndex;
            // VEU first picks the bank by bankParameterIndex.
            switch (paymentMode) {
                case CARD_READER: {
                    payment = SessionState.getCommunicator().getModel().getMarkedPayment();
                    break;
                }
                case SIGN: {
                    TbOrder order = SessionState.getCommunicator().getModel().
                            getOrderToBeSigned(physicalPaymentIndex);
                    // Orders that are not TbPayment leave payment null, which ends in the fatal
                    // error below.
                    if (order instanceof TbPayment) {
                        payment = (TbPayment)order;
                    }
                    break;
                }
                case SEND: {
                    TbOrder order = SessionState.getCommunicator().getModel().
                            getOrderToBeSent(physicalPaymentIndex);
                    if (order instanceof TbPayment) {
                        payment = (TbPayment)order;
                    }
                    break;
                }
                case TRANSMITTED: {
                    TbOrder order = SessionState.getCommunicator().getModel().
                            getOrderTransmitted(physicalPaymentIndex);
                    if (order instanceof TbPayment) {
                        payment = (TbPayment)order;
                    }
                    break;
                }
                case VEU: {
                    TbOrder order = SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex).
                            getOrder(physicalPaymentIndex);
                    if (order instanceof TbPayment) {
                        payment = (TbPayment)order;
                    }
                    break;
                }
                case LIST_CARD_READER: {
                    payment = SessionState.getCommunicator().getModel().getMarkedPayment();
                    break;
                }
            }

            if (payment == null) {
                TbLog.showFatalError(this, "Couldn't retrieve payment.");
                break;
            }

            // The logical payment is picked inside the resolved payment by logicalPaymentIndex; a
            // null result is reported here and stops setup after the loop.
            logicalPayment = payment.getLogicalPayment(logicalPaymentIndex);
            if (logicalPayment == null) {
                TbLog.showFatalError(this, "Couldn't retrieve logical payment.");
            }
        } while (false);
        // Every failure path above leaves logicalPayment null, so this single check covers them
        // all and skips binding views that need it.
        if (logicalPayment == null) { return; }

        transactionListView = (ListView)findViewById(R.id.logical_payment_transactions_listView);
        transactionListView.setAdapter(transactionAdapter);
        transactionListView.setOnItemClickListener(transactionClickListener);

        networkProgressBar=(ProgressBar) findViewById(R.id.transactions_network_progressBar);
        // Tints the indeterminate spinner with an opaque gray using SRC_ATOP so only its drawn
        // pixels change.
        networkProgressBar.getIndeterminateDrawable().setColorFilter(0xff808080, android.graphics.PorterDuff.Mode.SRC_ATOP);
        networkStatusTextView=(TextView) findViewById(R.id.payment_list_network_textView);

        confidentialHintTextView = (TextView)findViewById(R.id.transactions_confidential_hint);

        // A confidential list shows only the hint: the progress and status stay hidden and
        // dividers are removed, as the list has no rows.
        if (getIntent().getBooleanExtra("isConfidential", false)) {
            //confidential list
            networkProgressBar.setVisibility(ProgressBar.INVISIBLE);
            networkStatusTextView.setVisibility(TextView.INVISIBLE);
            confidentialHintTextView.setVisibility(TextView.VISIBLE);
            transactionListView.setDividerHeight(0);
        }
        else {
            //have data
            if (logicalPayment.getTransaction(DEFAULT_INDEX) != null) {
                networkProgressBar.setVisibility(ProgressBar.INVISIBLE);
                networkStatusTextView.setVisibility(TextView.INVISIBLE);
                confidentialHintTextView.setVisibility(TextView.INVISIBLE);
            }
            //data to fetch
            else {
                networkProgressBar.setVisibility(ProgressBar.VISIBLE);
                networkStatusTextView.setVisibility(TextView.VISIBLE);
                confidentialHintTextView.setVisibility(TextView.INVISIBLE);
                // Dividers are removed while the list waits for data.
                transactionListView.setDividerHeight(0);
            }
        }

        this.accountTextView = (TextView)findViewById(R.id.logical_payment_account_textView);
        this.accountContentTextView = (TextView)findViewById(R.id.logical_payment_account_content_textView);
        this.dueDateTextView = (TextView)findViewById(R.id.logical_payment_due_date_textView);
        this.dueDateContentTextView = (TextView)findViewById(R.id.logical_payment_due_date_content_textView);
        this.transactionsTextView = (TextView)findViewById(R.id.logical_payment_transactions_textView);
        this.transactionsContentTextView = (TextView)findViewById(R.id.logical_payment_transactions_content_textView);
        this.amountContentTextView = (TextView)findViewById(R.id.logical_payment_amount_content_textView);

        //app bar background
        findViewById(R.id.app_bar).setBackgroundColor(getColor(R.color.colorBackgroundLightGray));
        //tool bar
        Toolbar tbToolbar = (Toolbar)findViewById(R.id.toolbar);
        tbToolbar.setBackgroundColor(ThemeColors.secondaryColor);
        tbToolbar.setTitleTextColor(ThemeColors.infoColor);

        // status bar color
        getWindow().setStatusBarColor(ThemeColors.dividerColor);

        // text views
        accountTextView.setTextColor(ThemeColors.textColor);
        accountContentTextView.setTextColor(ThemeColors.textColor);
        dueDateTextView.setTextColor(ThemeColors.textColor);
        dueDateContentTextView.setTextColor(ThemeColors.textColor);
        transactionsTextView.setTextColor(ThemeColors.textColor);
        transactionsContentTextView.setTextColor(ThemeColors.textColor);
        amountContentTextView.setTextColor(ThemeColors.textColor);
        // The header shows the logical payment's own totals, which are available even when its
        // transactions are confidential or not yet fetched.
        accountContentTextView.setText(logicalPayment.getOriginatorAccountIdentifier());
        dueDateContentTextView.setText(logicalPayment.getLocalizedDueTime(this));
        // The count shown here comes from the logical payment, not from the adapter, so it is
        // shown even for confidential lists.
        transactionsContentTextView.setText(String.valueOf(logicalPayment.getNumberOfTransactions()));
        amountContentTextView.setText(logicalPayment.getFormattedAmountWithOptionalCurrency());
    }

    @Override
    public void onPause() {
        // A showing error dialog is dismissed and cleared before pausing, so a later error builds
        // a fresh one.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TbLog.logDebug("outState=" + outState);
        // These keys match the ones read in onCreate's restore branch; changing one side requires
        // changing the other.
        outState.putSerializable("paymentMode", paymentMode);
        outState.putInt("bankParameterIndex", bankParameterIndex);
        outState.putInt("physicalPaymentIndex", physicalPaymentIndex);
        outState.putInt("logicalPaymentIndex", logicalPaymentIndex);
    }

    public AlertDialog errorDialog;
    @Override
    public void errorForRequest(WebserviceOperation webserviceOperation,final String title,final  String msg ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress(LogicalPaymentActivity.this);
                AlertDialog.Builder builder = new AlertDialog.Builder(LogicalPaymentActivity.this);
                        builder.setTitle(title);
                        builder.setMessage(msg);
                        // Retry shows the progress again and asks the client to resend its failed
                        // operations, whose reply again reaches this receiver.
                        builder.setPositiveButton(R.string.Button_Retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // show progress indication view
                                runOnUiThread(new ShowLogicalPaymentRunnable(LogicalPaymentActivity.this));
                                // retry
                                SessionState.getCommunicator().getClient().retryFailed();
                            }
                        });
                        // Cancel hides the progress and clears the client's failed operations, so
                        // they are not retried; the affected rows stay empty.
                        builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // hide progress indication view
                                hideProgress(LogicalPaymentActivity.this);
                                // cancel
                                SessionState.getCommunicator().getClient().clearFailed();
                            }
                        });
                        // Not cancelable, so the dialog can only be closed by choosing retry or
                        // cancel.
                        builder.setCancelable(false);
                        errorDialog = builder.create();
                        errorDialog.show();
                        ThemeColors.styleAlertDialogTitle(errorDialog);

    }
});
    }

    @Override
    public void receivedResponseForRequest(WebserviceOperation operation) {
        // Only transaction replies are expected; redrawing makes getView read the newly stored
        // transactions, and any other operation type is just logged.
        if (operation.getType()== WebserviceOperation.Type.GET_TRANSACTIONS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    transactionAdapter.notifyDataSetChanged();
                    hideProgress(LogicalPaymentActivity.this);
                }
            });
        }
        else {
            TbLog.logError("Unknown class for request: " + operation);
        }
    }

}
