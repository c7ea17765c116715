/*
 * Shows the details of one account-statement transaction as a fixed list of four sections: amount
 * and dates, counterpart, purpose, and further booking data. onCreate reads indexes and a search
 * flag from the Intent and uses them to pick the transaction out of the shared session model. It
 * takes it either from the search results or by walking account, then statement, then transaction,
 * and then attaches the adapter. The adapter gives each of the four positions its own view type
 * and fills a row only when inflating it. It hides each optional line whose value is empty or
 * null, and leaves every row unfilled when the transaction is null.
 */
package com.allevel.tembanking.ui.accountInformation;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.session.SessionState;
import app.ui.LoggedInActivity;
import app.ui.guard.ThemeColors;
import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbAccountStatementTransaction;
import com.allevel.tembanking.tlib.TbMoney;

public class AccountStatementTransactionListActivity extends LoggedInActivity
{

    /**
     * These indexes come from the Intent, each -1 when its extra is missing. accountIndex and
     * accountStatementIndex are only used when isSearchResult is false.
     */
    public int accountIndex;
    public int accountStatementIndex;
    public int accountStatementTransactionIndex;
    public boolean isSearchResult;
    /**
     * Set once in onCreate before the adapter is attached. The adapter checks it for null before
     * filling any row.
     */
    public TbAccountStatementTransaction transaction;
    public BaseAdapter transactionAdapter = new BaseAdapter()
    {

        // Holds the last type computed by getItemViewType. A position outside 0 to 3 matches no
        // case and gets this stored value back.
        public int viewType;

        @Override
        public int getCount()
        {
            // There are always four rows, one per section, whatever the transaction holds;
            // optional data is hidden inside the rows instead of changing the count.
            return 4;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            // Four view types, one per position, so ListView only hands a recycled row back to the
            // slot of the same section.
            return 4;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Each position maps to the view type of the same number: 0 main, 1 counterpart, 2
            // purpose, 3 additional information.
            switch (position)
            {
                case 0:
                    viewType = 0;
                    break;
                case 1:
                    viewType = 1;
                    break;
                case 2:
                    viewType = 2;
                    break;
                case 3:
                    viewType = 3;
                    break;
            }
            return viewType;
        }

        // Rows are filled only when inflated. A recycled convertView arrives only for its own view
        // type, and each type belongs to one position while the transaction stays the same. So a
        // recycled row already shows the right data and is returned untouched.
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View viewToReturn = convertView;

            // This local shadows the adapter field of the same name.
            int viewType = getItemViewType(position);
            if (viewToReturn == null)
            {
                switch (viewType)
                {
                    case 0:
                        viewToReturn = ViewUtils.inflate(parent, R.layout.list_item_statement_transaction_main, parent, false);
                        if (transaction != null)
                        {
                            // The amount is coloured errorColor when isNegative is true and
                            // successColor otherwise. A null money object leaves the amount text
                            // empty and its colour as the layout sets it.
                            TbMoney transactionMoney = transaction.getMoney();
                            if (transactionMoney != null) {
                                if (transactionMoney.isNegative()) {
                                    ((TextView) viewToReturn.findViewById(R.id.amount_content_textView)).setTextColor(ThemeColors.errorColor);
                                } else {
                                    ((TextView) viewToReturn.findViewById(R.id.amount_content_textView)).setTextColor(ThemeColors.successColor);
                                }

                                ((TextView) viewToReturn.findViewById(R.id.amount_content_textView)).setText(transactionMoney.getLocalizedAmountWithCurrency());
                            } else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.amount_content_textView)).setText("");
                            }

                            ((TextView) viewToReturn.findViewById(R.id.bookingDate_content_textView)).setText(transaction.getLocalizedBookingDate());
                            ((TextView) viewToReturn.findViewById(R.id.valutaDate_content_textView)).setText(transaction.getLocalizedValueDate());

                            // The locale string has the form language_country, for example de_DE
                            // or en_US. For any locale not starting with de, both date label views
                            // get a fixed layout width of 300 pixels, applied when the row is laid
                            // out. German locales keep the widths from the layout.
                            if (!getResources().getConfiguration().locale.toString().startsWith("de")){
                                viewToReturn.findViewById(R.id.bookingDate_textView).getLayoutParams().width = 300;
                                viewToReturn.findViewById(R.id.valutaDate_textView).getLayoutParams().width = 300;
                            }
                        }
                        break;

                    case 1:
                        viewToReturn = ViewUtils.inflate(parent, R.layout.list_item_statement_transaction_beneficiary, parent, false);
                        // The string getters tested with isEmpty in this section must return
                        // non-null values. An empty one hides its whole relativeLayout with GONE,
                        // so the section closes up with no gap.
                        if (transaction != null)
                        {
                            ((TextView) viewToReturn.findViewById(R.id.beneficiaryPayer_title_textView)).setTextColor(ThemeColors.primaryColor);
                            ((TextView) viewToReturn.findViewById(R.id.beneficiaryPayer_content_textView)).setText(transaction.getCounterpartName());

                            //counterpartUltimate
                            if (transaction.getCounterpartUltimate().isEmpty())
                            {
                                viewToReturn.findViewById(R.id.counterpartUltimate_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.counterpartUltimate_content_textView)).setText(transaction.getCounterpartUltimate());
                            }

                            //counterpartAddress
                            if (transaction.getCounterpartAddress().isEmpty())
                            {
                                viewToReturn.findViewById(R.id.counterpartAddress_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.counterpartAddress_content_textView)).setText(transaction.getCounterpartAddress());
                            }

                            ((TextView) viewToReturn.findViewById(R.id.counterpartIban_content_textView)).setText(transaction.getCounterpartIban());

                            //counterpartBank and counterpartBic logic
                            if (transaction.getCounterpartBankName().isEmpty())
                            {
                                // Bank line, traced case by case. If a bank name is present, the
                                // bank line shows it. If the bank name is empty and a BIC was
                                // provided, the bank line shows the BIC. If both are empty, the
                                // bank line keeps the text from the layout and the BIC row is
                                // hidden.
                                if (transaction.getProvidedCounterpartBic().isEmpty())
                                {
                                    viewToReturn.findViewById(R.id.counterpartBic_relativeLayout).setVisibility(View.GONE);
                                }
                                else
                                {
                                    ((TextView) viewToReturn.findViewById(R.id.counterpartBank_content_textView)).setText(transaction.getCounterpartBic());
                                }
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.counterpartBank_content_textView)).setText(transaction.getCounterpartBankName());
                            }

                            //counterpartBic
                            if (transaction.getProvidedCounterpartBic().isEmpty())
                            {
                                // Whether the BIC row shows depends on getProvidedCounterpartBic,
                                // while the text shown comes from getCounterpartBic. With a
                                // provided BIC and no bank name, the BIC therefore appears both
                                // here and on the bank line.
                                viewToReturn.findViewById(R.id.counterpartBic_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.counterpartBic_content_textView)).setText(transaction.getCounterpartBic());
                            }

                            //eref
                            if (transaction.getEref().isEmpty())
                            {
                                viewToReturn.findViewById(R.id.eref_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.eref_content_textView)).setText(transaction.getEref());
                            }

                        }
                        break;

                    case 2:
                        viewToReturn = ViewUtils.inflate(parent, R.layout.list_item_statement_transaction_purpose, parent, false);
                        if (transaction != null)
                        {
                            ((TextView) viewToReturn.findViewById(R.id.purpose_title_textView)).setTextColor(ThemeColors.primaryColor);
                            ((TextView) viewToReturn.findViewById(R.id.purpose_content_textView)).setText(transaction.getPurpose());
                        }
                        break;

                    case 3:
                        viewToReturn = ViewUtils.inflate(parent, R.layout.list_item_statement_transaction_additional_information, parent, false);
                        // The statement number is passed through String.valueOf, so a numeric
                        // value is shown as text rather than reaching setText as a resource id.
                        // The statement number, bookingText and gvc are always shown; the
                        // remaining string fields hide their row with GONE when empty.
                        if (transaction != null)
                        {
                            ((TextView) viewToReturn.findViewById(R.id.additionalInformation_title_textView)).setTextColor(ThemeColors.primaryColor);

                            //1. accountStatemntNumber
                            ((TextView) viewToReturn.findViewById(R.id.accountStatementNumber_content_textView)).setText(String.valueOf(transaction.getAccountStatementNumber()));

                            //2. bookingText
                            ((TextView) viewToReturn.findViewById(R.id.bookingText_content_textView)).setText(transaction.getBookingText());

                            //3. gvc
                            ((TextView) viewToReturn.findViewById(R.id.gvc_content_textView)).setText(transaction.getGvc());

                            //4. numberOfSammler
                            if (transaction.getNumberOfSammler().isEmpty())
                            {
                                viewToReturn.findViewById(R.id.numberOfSammler_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.numberOfSammler_content_textView)).setText(transaction.getNumberOfSammler());
                            }

                            //5. initiatingParty
                            if (transaction.getInitiatingParty().isEmpty())
                            {
                                viewToReturn.findViewById(R.id.initiatingParty_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.initiatingParty_content_textView)).setText(transaction.getInitiatingParty());
                            }

                            //6. collectiveTransferReference
                            if (transaction.getTransferReference().isEmpty())
                            {
                                viewToReturn.findViewById(R.id.collectiveTransferReference_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.collectiveTransferReference_content_textView)).setText(transaction.getCollectiveTransferReference());
                            }

                            //7. checkNumber
                            if (transaction.getCheckNumber().isEmpty())
                            {
                                viewToReturn.findViewById(R.id.checkNumber_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.checkNumber_content_textView)).setText(transaction.getCheckNumber());
                            }

                            //8. reference
                            if (transaction.getProvidedReference().isEmpty())
                            {
                                // For the reference, the mandate reference and the creditor
                                // identifier, visibility depends on the getProvided value, while
                                // the text comes from the plain getter.
                                viewToReturn.findViewById(R.id.reference_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.reference_content_textView)).setText(transaction.getReference());
                            }

                            //9. mandateReference
                            if (transaction.getProvidedMandateReference().isEmpty())
                            {
                                viewToReturn.findViewById(R.id.mandateReference_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.mandateReference_content_textView)).setText(transaction.getMandateReference());
                            }

                            //10. creditorIdentifier
                            if (transaction.getProvidedCreditorIdentifier().isEmpty())
                            {
                                viewToReturn.findViewById(R.id.creditorIdentifier_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.creditorIdentifier_content_textView)).setText(transaction.getCreditorIdentifier());
                            }

                            //11. counterValue
                            TbMoney counterValue = transaction.getCounterValue();
                            // The money fields are optional objects. A null one hides its row;
                            // otherwise the localized amount with currency is shown.
                            if (counterValue == null)
                            {
                                viewToReturn.findViewById(R.id.counterValue_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.counterValue_content_textView)).setText(counterValue.getLocalizedAmountWithCurrency());
                            }

                            //12. transactionMoney
                            TbMoney transactionMoney = transaction.getTransactionMoney();
                            if (transactionMoney == null)
                            {
                                viewToReturn.findViewById(R.id.transactionMoney_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.transactionMoney_content_textView)).setText(transactionMoney.getLocalizedAmountWithCurrency());
                            }

                            //13. interest
                            TbMoney interest = transaction.getInterest();
                            if (interest == null)
                            {
                                viewToReturn.findViewById(R.id.interest_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.interest_content_textView)).setText(interest.getLocalizedAmountWithCurrency());
                            }

                            //14. ownCharges
                            TbMoney ownCharges = transaction.getOwnCharges();
                            if (ownCharges == null)
                            {
                                viewToReturn.findViewById(R.id.ownCharges_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.ownCharges_content_textView)).setText(ownCharges.getLocalizedAmountWithCurrency());
                            }

                            //15. foreignCharges
                            TbMoney foreignCharges = transaction.getForeignCharges();
                            if (foreignCharges == null)
                            {
                                viewToReturn.findViewById(R.id.foreignCharges_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.foreignCharges_content_textView)).setText(foreignCharges.getLocalizedAmountWithCurrency());
                            }

                            //16. additionalInfo
                            if (transaction.getAdditionalInfo().isEmpty())
                            {
                                // additionalInfo and returnInfo follow the same rule as the
                                // strings above: empty hides the row, otherwise its text is set.
                                viewToReturn.findViewById(R.id.additionalInfo_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.additionalInfo_content_textView)).setText(transaction.getAdditionalInfo());
                            }

                            //17. returnInfo
                            if (transaction.getReturnInfo().isEmpty())
                            {
                                viewToReturn.findViewById(R.id.returnInfo_relativeLayout).setVisibility(View.GONE);
                            }
                            else
                            {
                                ((TextView) viewToReturn.findViewById(R.id.returnInfo_content_textView)).setText(transaction.getReturnInfo());
                            }

                        }
                        break;
                }
            }

            // getCount keeps positions within 0 to 3, so whenever convertView is null one of the
            // four cases has inflated a row by this point.
            return viewToReturn;

        }

    };

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // When the inherited locked flag is set, setup stops here: no layout is set, no
        // transaction is read and no adapter is attached.
        if(locked){
            return;
        }
        setContentView(R.layout.activity_statement_transaction_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Same theme colouring as the account list: app bar, toolbar background and title, and
        // status bar.
        findViewById(R.id.app_bar).setBackgroundColor(ThemeColors.primaryColor);
        toolbar.setBackgroundColor(ThemeColors.secondaryColor);
        toolbar.setTitleTextColor(ThemeColors.infoColor);
        getWindow().setStatusBarColor(ThemeColors.dividerColor);

        // A missing extra gives -1, and the model is asked for that index as it stands.
        accountIndex = getIntent().getIntExtra("accountIndex", -1);
        accountStatementIndex = getIntent().getIntExtra("accountStatementIndex", -1);
        accountStatementTransactionIndex = getIntent().getIntExtra("accountStatementTransactionIndex", -1);
        isSearchResult = getIntent().getBooleanExtra("isSearchAccountStatementTransaction", false);

        // Search results are looked up by the transaction index alone. The other path dereferences
        // each step, so the account at accountIndex and its statement at accountStatementIndex
        // must be present in the model.
        if (isSearchResult)
            transaction = SessionState.getCommunicator().getModel().getSearchResultTransaction(accountStatementTransactionIndex);
        else
        {
            transaction = SessionState.getCommunicator().getModel().getAccount(accountIndex)
                    .getStatement(accountStatementIndex).getTransaction(accountStatementTransactionIndex);
        }

        // The adapter is attached only after transaction is set, because it reads that field when
        // the list first draws.
        ListView listView = (ListView) findViewById(R.id.statementTransaction_listView);
        listView.setAdapter(transactionAdapter);
    }

}
