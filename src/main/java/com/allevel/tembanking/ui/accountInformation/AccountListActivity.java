/*
 * Shows one account's statements as an expandable list, with each statement a group and its
 * transactions as children, and offers keyword search in those statements when the server lists
 * support for it. onCreate resolves the account from the index in the starting intent and asks for
 * the first 32 statements. The adapter asks for any missing 32-item page of statements or
 * transactions while it draws rows, and every response comes back through
 * receivedResponseForRequest, which refreshes the list or ends a search. Failed requests open a
 * Retry/Cancel dialog whose buttons act on the client's failed requests. The isSearching,
 * shouldAutoExpand, dialog and searchAdapter fields carry state between these callbacks.
 */
package com.allevel.tembanking.ui.accountInformation;

import android.support.v7.app.AlertDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import app.util.ViewUtils;
import app.session.SessionState;
import app.ui.LoggedInActivity;
import app.ui.accounts.HideEmptyStateViews;
import app.ui.accounts.OnSearchFinished;
import app.ui.accounts.RefreshStatementAdapter;
import app.ui.accounts.ShowProgressViews;
import app.ui.accounts.StatementAdapter;
import app.ui.guard.ThemeColors;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbAccount;
import com.allevel.tembanking.tlib.TbAccountStatement;
import com.allevel.tembanking.tlib.TbAccountStatementTransaction;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbMoney;
import com.allevel.tembanking.tlib.WebserviceOperation;

import java.util.Arrays;

/**
 * Registers itself as the receiver of every request it submits, so responses and errors for
 * statements, transactions and searches all arrive through the two TbResponseReceiver methods
 * below.
 */
public class AccountListActivity extends LoggedInActivity implements TbResponseReceiver {
    /**
     * Position of the account in the session model, read from the intent (-1 when the extra is
     * missing) and passed on unchanged to the transaction detail screen.
     */
    public int accountIndex;
    /**
     * May be null; onCreate and getGroupCount check it, and the adapter's other methods run only
     * once getGroupCount has reported at least one group, which needs a non-null account.
     */
    public TbAccount account;
    public ProgressBar progressBar;
    public TextView networkStatusTextView;
    public ExpandableListView expandableListView;
    public ListView searchResultListView;
    public SearchView searchView;
    public TextView emptyStateTitleTextView;
    public TextView paymentListEmptyStateDescriptionTextView;
    public ImageView emptyStateImageView;
    /**
     * Built anew for each submitted query and null until the first one; collapsing the search view
     * notifies it that the hits were cleared.
     */
    public StatementAdapter searchAdapter;
    /**
     * The error dialog currently open, if any; a newer error replaces it and onPause dismisses and
     * clears it.
     */
    public AlertDialog dialog;

    /**
     * True from a submitted query until the search view collapses; the error dialog's buttons use
     * it to treat a failure as a failed search.
     */
    public Boolean isSearching = false;
    /**
     * Starts true so group 0 opens on its own when drawn; once cleared by a tap on the open group
     * 0, getGroupView stops expanding it.
     */
    public Boolean shouldAutoExpand = true;

    public static final int DEFAULT_STATE = 0;

    /**
     * Builds the screen, resolves the account and starts loading its first statement page; the
     * spinner is shown or hidden depending on whether statements are already cached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the inherited locked flag is set, setup stops right after the superclass call: no
        // layout, no views and no request.
        if(locked) return;
        setContentView(R.layout.activity_account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.progressBar = (ProgressBar)findViewById(R.id.statements_network_progressBar);
        // SRC_ATOP keeps the spinner drawable's shape but paints it grey.
        this.progressBar.getIndeterminateDrawable().setColorFilter(0xff808080, android.graphics.PorterDuff.Mode.SRC_ATOP);
        this.networkStatusTextView = (TextView) findViewById(R.id.statements_network_textView);

        if(getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        this.accountIndex = intent.getIntExtra("accountIndex", -1);
        // The model is read directly with the index; the null checks further down cover an account
        // that could not be found.
        this.account = SessionState.getCommunicator().getModel().getAccount(accountIndex);

        this.expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
        this.expandableListView.setAdapter(this.statementsAdapter);
        this.expandableListView.setOnChildClickListener(transactionClickListener);
        View headerView = getLayoutInflater().inflate(R.layout.list_account_header, null);
        // The header holds the account name; onChildClick receives group and child positions, so
        // the header row does not shift those indices.
        this.expandableListView.addHeaderView(headerView);

        // Only a tap on group 0 while it is open and auto-expansion is still on changes state: the
        // flag is cleared and the group collapsed. Returning false leaves the click to the list's
        // own handling.
        this.expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
                if (groupPosition == 0 && parent.isGroupExpanded(0) && shouldAutoExpand) {
                    shouldAutoExpand = false;
                    expandableListView.collapseGroup(0);
                }
                return false;
            }
        });

        final TextView textViewAccountName = (TextView)headerView.findViewById(R.id.account_name_textView);
        // Without an account the header stays blank and, since getGroupCount returns 0, the list
        // is empty.
        textViewAccountName.setText(account != null ? account.getAccountName() : "");

        emptyStateTitleTextView = (TextView) findViewById(R.id.payment_list_emptyState_title_textView);
        paymentListEmptyStateDescriptionTextView = (TextView) findViewById(R.id.payment_list_emptyState_description_textView);
        paymentListEmptyStateDescriptionTextView.setText(R.string.PaymentList_EmptyState_Account_Description);
        emptyStateImageView = (ImageView) findViewById(R.id.payment_list_emptyState_imageView);
        emptyStateImageView.setImageResource(R.drawable.empty_state_icon);

        // onCreate already runs on the UI thread, so runOnUiThread runs this at once and the
        // empty-state views start out hidden.
        runOnUiThread(new HideEmptyStateViews(this));

        toolbar.setBackgroundColor(ThemeColors.secondaryColor);
        toolbar.setTitleTextColor(ThemeColors.infoColor);

        if(account != null) {
            // The server signals search support by listing this API identifier among its versions;
            // the flag is also passed to the statements request.
            Boolean searchSupport = Arrays.asList(SessionState.getCommunicator().getModel().getServerVersions()).contains("http://www.allevel.com/ws/api/8/0/SearchInAccountStatements");
            // First page: 32 statements starting at index 0. It is sent even when statements are
            // cached, so the list is refreshed when the response arrives.
            final WebserviceOperation getStatementsOperation = SessionState.getCommunicator().createGetAccountStatementsOperation(account, 32, 0, searchSupport);
            // The receiver is set before submitting so that the response or error comes back to
            // this activity.
            getStatementsOperation.receiver = this;
            ViewUtils.submitOperation(getStatementsOperation);

            // With no first statement in the model yet, the spinner and its text are shown. Otherwise
            // the cached statements are already displayable, so the spinner is hidden.
            if (account.getNumberOfStatements() == 0 || account.getStatement(0) == null) runOnUiThread(new ShowProgressViews(this));
            else hideProgress();
        }
    }

    /**
     * The search action is added only when the server lists search support; true is returned
     * either way so the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Looked up before the support check, so the field is set even when searching is
        // unavailable.
        this.searchResultListView = (ListView) findViewById(R.id.searchResult_listView);
        Boolean searchSupport = Arrays.asList(SessionState.getCommunicator().getModel().getServerVersions()).contains("http://www.allevel.com/ws/api/8/0/SearchInAccountStatements");
        if(!searchSupport) TbLog.logInfo("Server doesn't support searching in account statements.");
        else {
            getMenuInflater().inflate(R.menu.search_menu, menu);

            MenuItem searchItem = menu.findItem(R.id.search);
            this.searchView = (SearchView) searchItem.getActionView();

            // The SearchView's own text field has no public id, so it is found by resource name to
            // recolour the typed text.
            int id = this.searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchTextView = (TextView) this.searchView.findViewById(id);
            searchTextView.setTextColor(ThemeColors.textColor);

            this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Each query gets a fresh adapter bound to this account and query; the item
                    // click listener is set again with it.
                    searchAdapter = new StatementAdapter(AccountListActivity.this, account, query);
                    searchResultListView.setAdapter(searchAdapter);
                    searchResultListView.setOnItemClickListener(searchResultClickListener);

                    // Both lists are hidden while the search request runs, with the spinner shown
                    // instead; OnSearchFinished runs when the response arrives.
                    expandableListView.setVisibility(View.GONE);
                    searchResultListView.setVisibility(View.GONE);

                    hideEmptyStateViews(AccountListActivity.this);
                    runOnUiThread(new ShowProgressViews(AccountListActivity.this));
                    // Set before the request is sent, so an error for it is handled as a failed
                    // search.
                    isSearching = true;

                    // called when the user is done typing and presses the search button; hide the keyboard
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // Asks for the first 32 hits, starting at 0, for this account and query.
                    WebserviceOperation searchInAccountStatementsOperation = SessionState.getCommunicator().createSearchInAccountStatementsOperation(account, query, 32, 0);
                    searchInAccountStatementsOperation.receiver = AccountListActivity.this;
                    ViewUtils.submitOperation(searchInAccountStatementsOperation);
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String query) {
                    // Typing alone sends nothing; only a submitted query starts a search.
                    return false;
                }
            });
            // Collapsing the search action ends the search and brings the statement list back.
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    hideEmptyStateViews(AccountListActivity.this);
                    isSearching = false;
                    // Clears the text without submitting it, so no new search is started.
                    searchView.setQuery("", false);
                    // Clears the model's hits; the search click listener reads hits from the model
                    // by position.
                    SessionState.getCommunicator().getModel().clearSearchResultTransactions();
                    // The hit list closes with the search, and its adapter learns that the hits are gone.
                    searchResultListView.setVisibility(View.GONE);
                    if (searchAdapter != null) {
                        searchAdapter.notifyDataSetChanged();
                    }
                    expandableListView.setVisibility(View.VISIBLE);
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    // Returning true lets the search action expand.
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Dispatches on the request type. A statements page hides the spinner and refreshes the list;
     * a transactions page only refreshes, since unloaded transaction rows show shimmer
     * placeholders instead of the spinner; a search hides the spinner and runs OnSearchFinished.
     * Other types are ignored.
     */
    @Override
    public void receivedResponseForRequest(WebserviceOperation operation) {
        if(operation.getType() == WebserviceOperation.Type.GET_ACCOUNT_STATEMENTS) {
            // hideProgress posts its own work to the UI thread, so it can be called from whichever
            // thread delivers the response.
            hideProgress();
            runOnUiThread(new RefreshStatementAdapter(this));
        }
        else if(operation.getType() == WebserviceOperation.Type.GET_ACCOUNT_STATEMENT_TRANSACTIONS) {
            runOnUiThread(new RefreshStatementAdapter(this));
        }
        else if(operation.getType() == WebserviceOperation.Type.SEARCH_IN_ACCOUNT_STATEMENTS) {
            hideProgress();
            runOnUiThread(new OnSearchFinished(this));
        }
    }

    /**
     * Shows one dialog per failure, whose buttons act on all of the client's failed requests at
     * once.
     */
    @Override
    public void errorForRequest(WebserviceOperation webserviceOperation, final String title, final String message) {
        // The dialog is built and shown on the UI thread. It is stored in dialog so onPause can
        // dismiss it; an earlier one is dismissed first, since Retry and Cancel act on every
        // failed request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner is hidden whatever request failed; Retry shows it again.
                hideProgress();

                AlertDialog.Builder builder = new AlertDialog.Builder(AccountListActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                // Retry: when a search is running the empty-state views are hidden again, the
                // spinner comes back and the client resends its failed requests.
                builder.setPositiveButton(R.string.Button_Retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(isSearching) {
                            hideEmptyStateViews(AccountListActivity.this);
                        }
                        runOnUiThread(new ShowProgressViews(AccountListActivity.this));
                        SessionState.getCommunicator().getClient().retryFailed();
                    }
                });
                // Cancel: a running search is ended with its hits cleared, the spinner is hidden
                // and the client drops its failed requests.
                builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isSearching) {
                            SessionState.getCommunicator().getModel().clearSearchResultTransactions();
                            runOnUiThread(new OnSearchFinished(AccountListActivity.this));
                        }
                        hideProgress();
                        SessionState.getCommunicator().getClient().clearFailed();
                    }
                });
                // Back and outside taps do not close the dialog; only the two buttons or onPause
                // do.
                builder.setCancelable(false);

                if (dialog != null) dialog.dismiss();
                dialog = builder.create();
                dialog.show();

                ThemeColors.styleAlertDialogTitle(dialog);
            }
        });
    }

    /**
     * Dismisses the open error dialog before the activity pauses. Neither retryFailed nor
     * clearFailed is called here, so failed requests stay with the client.
     */
    @Override
    public void onPause() {
        if(this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        super.onPause();
    }

    /**
     * The field initializer runs before onCreate, so the adapter exists when it is attached; every
     * method reads the account lazily and so follows model updates after each refresh.
     */
    public BaseExpandableListAdapter statementsAdapter = new BaseExpandableListAdapter() {
        @Override
        public int getGroupCount() {
            // No account (no or an unknown index in the intent) has no statements.
            return account != null ? account.getNumberOfStatements() : 0;
        }

        // Called only for groups that exist, which needs a non-null account, so account is not
        // checked here.
        @Override
        public int getChildrenCount(int groupPosition) {
            // A statement not loaded yet has no children until its page arrives.
            final TbAccountStatement statement = account.getStatement(groupPosition);
            return statement != null ? statement.getNumberOfTransactions() : 0;
        }

        // Group data is not handed out; getGroupView reads the statement from the account itself.
        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return account.getStatement(groupPosition).getTransaction(childPosition);
        }

        // All groups share id 0, and ids are not declared stable.
        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // A child's id is its position within its statement.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        // Draws a statement row, or a blank row that requests the page holding the statement when
        // it is not loaded yet. It also re-expands group 0 whenever it is drawn collapsed while
        // shouldAutoExpand is still true.
        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
            if(convertView == null) {
                convertView = ViewUtils.inflate(parent, R.layout.list_group_account_statement, parent, false);
            }

            if (groupPosition == 0 && !isExpanded) {
                if (shouldAutoExpand) {
                    // The parent of a group row is the ExpandableListView, so the field is set
                    // again to that view before expanding.
                    expandableListView = (ExpandableListView) parent;
                    expandableListView.expandGroup(0);
                }
            }

            final TbAccountStatement statement = account.getStatement(groupPosition);

            if(statement != null) {
                // A recycled row may still have the date hidden (see below).
                convertView.findViewById(R.id.account_statement_date_textView).setVisibility(View.VISIBLE);
                if(statement.isInterimStatement()) {
                    ((TextView) convertView.findViewById(R.id.account_statement_date_textView)).setText(getString(R.string.AccountStatement_InterimStatement));
                    ((TextView) convertView.findViewById(R.id.account_statement_balance_textView)).setText(statement.getLocalizedTotalAmountWithCurrency());

                    ((TextView) convertView.findViewById(R.id.account_statement_date_textView)).setTextColor(ThemeColors.interimColor);
                    ((TextView) convertView.findViewById(R.id.account_statement_balance_textView)).setTextColor(ThemeColors.interimColor);
                }
                else {
                    // An empty booking date hides the date but keeps its space, so the balance
                    // stays aligned.
                    if (statement.getLocalizedBookingDate().isEmpty()) convertView.findViewById(R.id.account_statement_date_textView).setVisibility(View.INVISIBLE);
                    else {
                        ((TextView) convertView.findViewById(R.id.account_statement_date_textView)).setText(statement.getLocalizedBookingDate());
                        ((TextView) convertView.findViewById(R.id.account_statement_date_textView)).setTextColor(ThemeColors.textColor);
                    }
                    // Balance colour follows the sign: error colour for a negative amount, success
                    // colour otherwise.
                    if (statement.isNegativeAmount()) {
                        ((TextView) convertView.findViewById(R.id.account_statement_balance_textView)).setTextColor(ThemeColors.errorColor);
                    }
                    else ((TextView) convertView.findViewById(R.id.account_statement_balance_textView)).setTextColor(ThemeColors.successColor);
                    ((TextView) convertView.findViewById(R.id.account_statement_balance_textView)).setText(statement.getLocalizedEndBalanceWithCurrency());
                }
            }

            else {
                // statement not loaded yet: request the page of 32 statements that contains it
                // (a recycled row would still show the statement it was drawn for last)
                ((TextView) convertView.findViewById(R.id.account_statement_date_textView)).setText("");
                ((TextView) convertView.findViewById(R.id.account_statement_balance_textView)).setText("");
                int skip = 0;
                // The skip is rounded down to a multiple of 32: groupPosition 70 gives 70 / 32 =
                // 2, so skip = 64 and statements 64 to 95 are requested; positions 0 to 31 give
                // skip 0.
                if(groupPosition != 0) skip = ((groupPosition / 32) * 32);

                Boolean searchSupport = Arrays.asList(SessionState.getCommunicator().getModel().getServerVersions()).contains("http://www.allevel.com/ws/api/8/0/SearchInAccountStatements");
                WebserviceOperation operation = SessionState.getCommunicator().createGetAccountStatementsOperation(account, 32, skip, searchSupport);
                operation.receiver = AccountListActivity.this;
                // A request is submitted each time an unloaded row is drawn; the response
                // refreshes the adapter and the row is drawn again with its data.
                ViewUtils.submitOperation(operation);
            }

            return convertView;
        }

        // Draws a transaction row, or shimmer placeholders and a request for the transaction's
        // page when it is not loaded yet.
        @Override
        public View getChildView(final int listPosition, final int expandedListPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                convertView = ViewUtils.inflate(parent, R.layout.list_item_account_statement, parent, false);
            }

            // Each shimmer container covers one text field and is shown only while that
            // transaction is missing.
            final ShimmerFrameLayout shimmerCounterpart = (ShimmerFrameLayout) convertView.findViewById(R.id.shimmer_view_container_counterpart);
            final ShimmerFrameLayout shimmerPurpose = (ShimmerFrameLayout) convertView.findViewById(R.id.shimmer_view_container_transaction_purpose);
            final ShimmerFrameLayout shimmerAmount = (ShimmerFrameLayout) convertView.findViewById(R.id.shimmer_view_container_transaction_amount);

            // Transactions are read through the statement. A group has children only once its
            // statement is loaded (see getChildrenCount).
            final TbAccountStatement statement = account.getStatement(listPosition);
            // The statement is loaded at this point, but its transaction may not be yet and can
            // come back null.
            final TbAccountStatementTransaction transaction = statement.getTransaction(expandedListPosition);

            if(transaction != null) {
                // With no counterpart name the purpose is shown in the counterpart line as well.
                if(transaction.getCounterpartName().isEmpty()) ((TextView) convertView.findViewById(R.id.account_statement_transaction_counterpart_textView)).setText(transaction.getPurpose());
                else ((TextView) convertView.findViewById(R.id.account_statement_transaction_counterpart_textView)).setText(transaction.getCounterpartName());

                ((TextView) convertView.findViewById(R.id.account_statement_transaction_purpose_textView)).setText(transaction.getPurpose());
                TbMoney amount = transaction.getMoney();

                // Without money the amount is blanked and its colour is left as it was.
                if (amount != null) {
                    if (amount.isNegative()) ((TextView) convertView.findViewById(R.id.account_statement_transaction_amount_textView)).setTextColor(ThemeColors.errorColor);
                    else ((TextView) convertView.findViewById(R.id.account_statement_transaction_amount_textView)).setTextColor(ThemeColors.successColor);
                    ((TextView) convertView.findViewById(R.id.account_statement_transaction_amount_textView)).setText(amount.getLocalizedAmountWithCurrency());
                }

                else ((TextView) convertView.findViewById(R.id.account_statement_transaction_amount_textView)).setText("");

                // Rows of an interim statement get the interim colour on all three fields; other
                // rows reset counterpart and purpose to the text colour and keep the amount's sign
                // colour.
                if(transaction.getAccountStatement().isInterimStatement()) {
                    ((TextView) convertView.findViewById(R.id.account_statement_transaction_amount_textView)).setTextColor(ThemeColors.interimColor);
                    ((TextView) convertView.findViewById(R.id.account_statement_transaction_counterpart_textView)).setTextColor(ThemeColors.interimColor);
                    ((TextView) convertView.findViewById(R.id.account_statement_transaction_purpose_textView)).setTextColor(ThemeColors.interimColor);
                }
                else {
                    ((TextView) convertView.findViewById(R.id.account_statement_transaction_counterpart_textView)).setTextColor(ThemeColors.textColor);
                    ((TextView) convertView.findViewById(R.id.account_statement_transaction_purpose_textView)).setTextColor(ThemeColors.textColor);
                }

                // The placeholders are hidden and the text shown again, since a recycled row may
                // have been a placeholder row.
                shimmerCounterpart.setVisibility(View.GONE);
                shimmerPurpose.setVisibility(View.GONE);
                shimmerAmount.setVisibility(View.GONE);

                convertView.findViewById(R.id.account_statement_transaction_counterpart_textView).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.account_statement_transaction_purpose_textView).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.account_statement_transaction_amount_textView).setVisibility(View.VISIBLE);
            }

            else {
                // Each placeholder gets the theme's shimmer colour before it is shown.
                View shimmerLayout = convertView.findViewById(R.id.shimmer_view_container_counterpart);
                shimmerLayout.setBackgroundColor(ThemeColors.shimmerColor);

                shimmerLayout = convertView.findViewById(R.id.shimmer_view_container_transaction_purpose);
                shimmerLayout.setBackgroundColor(ThemeColors.shimmerColor);

                shimmerLayout = convertView.findViewById(R.id.shimmer_view_container_transaction_amount);
                shimmerLayout.setBackgroundColor(ThemeColors.shimmerColor);

                // INVISIBLE keeps each field's space so the row has the same height as a loaded
                // one.
                convertView.findViewById(R.id.account_statement_transaction_counterpart_textView).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.account_statement_transaction_purpose_textView).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.account_statement_transaction_amount_textView).setVisibility(View.INVISIBLE);

                shimmerCounterpart.setVisibility(View.VISIBLE);
                shimmerPurpose.setVisibility(View.VISIBLE);
                shimmerAmount.setVisibility(View.VISIBLE);

                // transaction not loaded yet: request the page of 32 transactions that contains it
                int skip = 0;
                // Same rounding as for statements: expandedListPosition 40 gives skip 32, so
                // transactions 32 to 63 of this statement are requested.
                if(expandedListPosition != 0) skip = ((expandedListPosition / 32) * 32);
                WebserviceOperation transactionsOperation = SessionState.getCommunicator().createGetAccountStatementTransactionsOperation(statement, 32, skip);
                transactionsOperation.receiver = AccountListActivity.this;
                ViewUtils.submitOperation(transactionsOperation);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int listPosition, int expandedListPosition) {
            // Children must be selectable for transactionClickListener to receive taps.
            return true;
        }
    };

    /**
     * Opens the transaction detail screen for a tapped, loaded transaction.
     */
    public ExpandableListView.OnChildClickListener transactionClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View view, final int listPosition, final int expandedListPosition, long id) {
            // Group and child positions index the account's statements and their transactions, as
            // in getChild.
            TbAccountStatementTransaction tbTransaction = account.getStatement(listPosition).getTransaction(expandedListPosition);
            if(tbTransaction == null) {
                TbLog.logInfo("User tapped transaction at position " + expandedListPosition + " which is not yet fetched.");
                // Taps on a placeholder row only log; the page request was already sent when the
                // row was drawn.
                return false;
            }

            TbLog.logInfo("listPosition" + listPosition);
            TbLog.logInfo("expandedListPosition" + expandedListPosition);

            // The detail screen gets the account, statement and transaction indices, so it can
            // find the same transaction in the session model.
            Intent intent = new Intent(AccountListActivity.this, AccountStatementTransactionListActivity.class);
            intent.putExtra("accountIndex", accountIndex);
            intent.putExtra("accountStatementIndex", listPosition); //statement position(Index)!
            intent.putExtra("accountStatementTransactionIndex", expandedListPosition); //statements -> transactions (index)!
            startActivity(intent);

            return false;
        }
    };

    /**
     * Opens the detail screen for a tapped search hit.
     */
    public AdapterView.OnItemClickListener searchResultClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Hits are read from the session model by list position, not from searchAdapter.
            TbAccountStatementTransaction transaction = SessionState.getCommunicator().getModel().getSearchResultTransaction(position);
            if(transaction == null) {
                TbLog.logInfo("User tapped account at position " + position + " which is not fetched yet.");
                return;
            }

            Intent intent = new Intent(AccountListActivity.this, AccountStatementTransactionListActivity.class);
            intent.putExtra("accountIndex", accountIndex);
            // No statement index is passed; the flag tells the detail screen that the index is a
            // position among the search hits.
            intent.putExtra("accountStatementTransactionIndex", position); //statements -> transactions (index)!
            intent.putExtra("isSearchAccountStatementTransaction", true);
            startActivity(intent);
        }
    };

    /**
     * Static helper that posts HideEmptyStateViews to the given activity's UI thread.
     */
    public static void hideEmptyStateViews(final AccountListActivity accountListActivity) {
        accountListActivity.runOnUiThread(new HideEmptyStateViews(accountListActivity));
    }

    /**
     * Hides the spinner and its status text; INVISIBLE keeps their layout space. It posts to the
     * UI thread, so any thread may call it.
     */
    public final void hideProgress() {
        AccountListActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                networkStatusTextView.setVisibility(View.INVISIBLE);
            }
        });
    }
}
