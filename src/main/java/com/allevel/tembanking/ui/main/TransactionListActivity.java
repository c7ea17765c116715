/*
 * Shows the details of one transaction, picked from the session model by a payment mode and index
 * extras in the intent. The mode chooses where the payment comes from. The logical payment index
 * then selects a logical payment inside it, and the transaction index selects a transaction inside
 * that. Each failed lookup calls TbLog.showFatalError and leaves the transaction field null. The
 * anonymous adapter reads that field to fill up to four rows: amount, counterpart, purpose and
 * additional information. The list view and adapter are attached whether or not a lookup failed.
 */
package com.allevel.tembanking.ui.main;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import app.ui.LoggedInActivity;
import app.ui.guard.ThemeColors;
import app.session.SessionState;

import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbLogicalPayment;
import com.allevel.tembanking.tlib.TbOrder;
import com.allevel.tembanking.tlib.TbPayment;
import com.allevel.tembanking.tlib.TbTransaction;

/**
 * Shows the details of a single transaction of a logical payment.
 */
public class TransactionListActivity extends LoggedInActivity {
    /**
     * Set in onCreate only when every lookup succeeds, and read by the adapter afterwards; while
     * it is null each row is inflated without any transaction data.
     */
    public TbTransaction transaction;

    /**
     * Sets up the toolbar and loads the transaction passed in the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the inherited locked flag is set, no layout is inflated, so neither the toolbar nor
        // the list exists for this instance.
        if (this.locked) {
            return;
        }

        setContentView(R.layout.activity_transaction_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The theme colors are static values applied after inflation, so they replace whatever
        // colors the layout declares for the app bar, toolbar and status bar.
        findViewById(R.id.app_bar).setBackgroundColor(ThemeColors.primaryColor);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ThemeColors.secondaryColor);
        toolbar.setTitleTextColor(ThemeColors.infoColor);
        getWindow().setStatusBarColor(ThemeColors.dividerColor);

        // Retrieve the payment according to the passed mode.
        PhysicalPaymentActivity.PaymentMode mode = (PhysicalPaymentActivity.PaymentMode)getIntent().getSerializableExtra("paymentMode");
        // A null mode skips every lookup, but execution still falls through to the list setup
        // below.
        if (mode == null) {
            TbLog.showFatalError(this, "No mode passed.");
        } else {
            // A missing extra gives -1. It is passed unchecked to the model getters, and
            // CARD_READER ignores it.
            int paymentIndex = getIntent().getIntExtra("physicalPaymentIndex", -1);
            TbPayment tbPayment = null;
            // Each order-based case accepts the result only when it is a TbPayment; any other
            // TbOrder, or a null, leaves tbPayment null and ends in the error below.
            switch (mode) {
                case CARD_READER:
                    tbPayment = SessionState.getCommunicator().getModel().getMarkedPayment();
                    break;
                case SIGN:
                    TbOrder tbOrder = SessionState.getCommunicator().getModel().getOrderToBeSigned(paymentIndex);
                    if (tbOrder instanceof TbPayment) {
                        tbPayment = (TbPayment)tbOrder;
                    }
                    break;
                case SEND:
                    tbOrder = SessionState.getCommunicator().getModel().getOrderToBeSent(paymentIndex);
                    if (tbOrder instanceof TbPayment) {
                        tbPayment = (TbPayment)tbOrder;
                    }
                    break;
                case TRANSMITTED:
                    tbOrder = SessionState.getCommunicator().getModel().getOrderTransmitted(paymentIndex);
                    if (tbOrder instanceof TbPayment) {
                        tbPayment = (TbPayment)tbOrder;
                    }
                    break;
                case VEU:
                    // VEU needs a second index to pick the bank before the order is read from it;
                    // a missing extra also gives -1 here.
                    int bankParameterIndex = getIntent().getIntExtra("bankParameterIndex", -1);
                    tbOrder = SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex).getOrder(paymentIndex);
                    if (tbOrder instanceof TbPayment) {
                        tbPayment = (TbPayment)tbOrder;
                    }
                    break;
                // Any mode other than those handled above and LIST_CARD_READER leaves tbPayment
                // null.
                default:
                    // The remaining mode also works on the marked payment.
                    if (mode == PhysicalPaymentActivity.PaymentMode.LIST_CARD_READER) {
                        tbPayment = SessionState.getCommunicator().getModel().getMarkedPayment();
                    }
                    break;
            }
            if (tbPayment == null) {
                TbLog.showFatalError(this, "Could not retrieve payment.");
            } else {
                // Only negative values, including the -1 of a missing extra, are rejected here; an
                // index the payment cannot resolve is caught by the null check on the lookup
                // result.
                int logicalPaymentIndex = getIntent().getIntExtra("logicalPaymentIndex", -1);
                if (logicalPaymentIndex < 0) {
                    TbLog.showFatalError(this, "Invalid logical payment index: " + logicalPaymentIndex);
                } else {
                    TbLogicalPayment tbLogicalPayment = tbPayment.getLogicalPayment(logicalPaymentIndex);
                    if (tbLogicalPayment == null) {
                        TbLog.showFatalError(this, "No logical payment at index " + logicalPaymentIndex + ".");
                    } else {
                        int transactionIndex = getIntent().getIntExtra("transactionIndex", -1);
                        if (transactionIndex < 0) {
                            TbLog.showFatalError(this, "Invalid transaction index: " + transactionIndex);
                        } else {
                            this.transaction = tbLogicalPayment.getTransaction(transactionIndex);
                            if (this.transaction == null) {
                                TbLog.showFatalError(this, "No transaction at index " + transactionIndex + ".");
                            }
                        }
                    }
                }
            }
        }

        // Create the list view.
        ListView transactionListView = (ListView)findViewById(R.id.transaction_listView);
        // The adapter is attached even after a fatal error; with a null transaction getCount
        // returns 4 and the rows show only their static layout.
        transactionListView.setAdapter(adapter);
    }

    /**
     * Lists the amount, the counterpart, the purpose and, if a reference is provided,
     * the additional information of the transaction.
     */
    public BaseAdapter adapter = new BaseAdapter() {
        // One view type per row position, so the ListView only recycles a row into the same
        // position.
        @Override
        public int getViewTypeCount() {
            return 4;
        }

        // For example, a transaction whose provided reference is empty gives 3 rows, dropping the
        // additional information row; any other transaction, or a null one, gives 4.
        public int getCount() {
            if (transaction != null
                    && transaction.getProvidedReference().isEmpty())
                return 3;
            return 4;
        }

        // Rows are built straight from the transaction field, so no item object or id is used.
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // Keeps the last type returned; a position outside 0 to 3 gets the previous value again,
        // starting from 0.
        public int lastViewType;

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0: lastViewType = 0; break;
                case 1: lastViewType = 1; break;
                case 2: lastViewType = 2; break;
                case 3: lastViewType = 3; break;
                default:
                    break;
            }

            return lastViewType;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            int viewType = getItemViewType(position);

            // A recycled view of the same type was built for the same position from the same
            // transaction, so it is returned without being filled again.
            if (viewType == 0 && convertView != null) {
                return convertView;
            } else if (viewType == 1 && convertView != null) {
                return convertView;
            } else if (viewType == 2 && convertView != null) {
                return convertView;
            } else if (viewType == 3 && convertView != null) {
                return convertView;
            }

            switch (viewType) {
                case 0 : {
                    // Row 0 shows the formatted amount, with the currency as the transaction
                    // method provides it.
                    view = ViewUtils.inflate(parent, R.layout.list_item_transaction_main, parent, false);

                    if (transaction != null) {
                        TextView amountContent = (TextView)view.findViewById(R.id.amount_content_textView);
                        amountContent.setText(transaction.getFormattedAmountWithOptionalCurrency());
                    }
                    break;
                }
                case 1 : {
                    view = ViewUtils.inflate(parent, R.layout.list_item_transaction_beneficiary, parent, false);

                    if (transaction != null) {
                        // The same title view gets the theme color here and its headline text a
                        // few lines below.
                        TextView payer = (TextView)view.findViewById(R.id.beneficiaryPayer_title_textView);
                        payer.setTextColor(ThemeColors.primaryColor);

                        // A debit payment labels the counterpart as payer, any other payment as
                        // beneficiary.
                        boolean isDebit = transaction.getLogicalPayment().getPayment().isDebit();
                        TextView payerTitle = (TextView)view.findViewById(R.id.beneficiaryPayer_title_textView);
                        payerTitle.setText(isDebit ? R.string.Transaction_Payer : R.string.Transaction_Beneficiary);
                        TextView namePayer = (TextView)view.findViewById(R.id.beneficiaryPayer_content_textView);
                        namePayer.setText(transaction.getBeneficiary());
                        TextView iban = (TextView)view.findViewById(R.id.counterpartIban_content_textView);
                        iban.setText(transaction.getBeneficiaryAccountId());
                        // Whether a row is shown depends on the provided value, while the shown
                        // text comes from a separate getter: getBeneficiaryBankId for the BIC and
                        // getBankName for the bank.
                        if (transaction.getProvidedCounterpartBic().isEmpty()) {
                            view.findViewById(R.id.counterpartBic_relativeLayout).setVisibility(View.GONE);
                        } else {
                            TextView bic = (TextView) view.findViewById(R.id.counterpartBic_content_textView);
                            bic.setText(transaction.getBeneficiaryBankId());
                        }
                        if (transaction.getProvidedCounterpartBank().isEmpty()) {
                            view.findViewById(R.id.bank_relativeLayout).setVisibility(View.GONE);
                        } else {
                            TextView bankName = (TextView) view.findViewById(R.id.bank_content_textView);
                            bankName.setText(transaction.getBankName());
                        }

                        // Outside German locales, give the column headlines a fixed width.
                        Locale locale = getResources().getConfiguration().locale;
                        String language = locale.toString();
                        if (!language.startsWith("de")) {
                            view.findViewById(R.id.beneficiaryPayer_textView).getLayoutParams().width = 300;
                            view.findViewById(R.id.counterpartIban_textView).getLayoutParams().width = 300;
                            view.findViewById(R.id.counterpartBic_textView).getLayoutParams().width = 300;
                            view.findViewById(R.id.bank_textView).getLayoutParams().width = 300;
                        }
                    }
                    break;
                }
                case 2 : {
                    // Row 2 shows the purpose text under a headline in the theme color.
                    view = ViewUtils.inflate(parent, R.layout.list_item_transaction_purpose, parent, false);
                    if (transaction != null) {
                        TextView purpose = (TextView)view.findViewById(R.id.purpose_title_textView);
                        purpose.setTextColor(ThemeColors.primaryColor);

                        TextView purposeContent = (TextView)view.findViewById(R.id.purpose_content_textView);
                        purposeContent.setText(transaction.getPurpose());
                    }
                    break;
                }
                case 3 : {
                    // Row 3 is only requested when getCount returned 4.
                    view = ViewUtils.inflate(parent, R.layout.list_item_transaction_additonal_information, parent, false);
                    if (transaction != null) {

                        TextView addInfo = (TextView)view.findViewById(R.id.additionalInformation_title_textView);
                        addInfo.setTextColor(ThemeColors.primaryColor);

                        // Presence is decided by the provided reference, while the shown text
                        // comes from getReference.
                        if (!transaction.getProvidedReference().isEmpty()) {
                            TextView reference = (TextView)view.findViewById(R.id.reference_content_textView);
                            reference.setText(transaction.getReference());

                            reference = (TextView)view.findViewById(R.id.reference_content_textView);
                            reference.setText(transaction.getReference());
                        }

                        // Outside German locales, give the column headline a fixed width.
                        Locale locale = getResources().getConfiguration().locale;
                        String language = locale.toString();
                        if (!language.startsWith("de")) {
                            view.findViewById(R.id.reference_textView).getLayoutParams().width = 300;
                        }
                    }
                    break;
                }
                default: {
                    // Returns the passed view unchanged; the view types above only ever take the
                    // values 0 to 3.
                    view = convertView;
                }
            }
            return view;
        }
    };
}
