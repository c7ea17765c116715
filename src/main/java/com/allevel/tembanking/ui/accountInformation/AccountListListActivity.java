/*
 * Shows the signed-in user's accounts as a list that loads in pages of 32 from the shared session
 * model, and opens a detail screen when a row is tapped. onCreate clears the model's accounts and
 * submits the first page. The list adapter reads every row straight from that model, and a row
 * whose account is not there yet submits a request for the page that holds it. Each request names
 * this activity as receiver, so replies come back through receivedResponseForRequest, which stops
 * the loading indicators and posts OnAccountsLoaded, or through errorForRequest, which offers
 * Retry or Cancel in a dialog. Pull to refresh and onRestart re-request only the first page.
 */
package com.allevel.tembanking.ui.accountInformation;

import android.support.v7.app.AlertDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.session.SessionState;
import app.ui.LoggedInActivity;
import app.ui.accounts.HideNoAccountViews;
import app.ui.accounts.OnAccountsLoaded;
import app.ui.accounts.ShowLoadingViews;
import app.ui.accounts.ShowNoAccountViews;
import app.ui.guard.ListType;
import app.ui.guard.ThemeColors;
import app.util.AppUtils;
import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbAccount;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.main.DashboardActivity;

/**
 * Every view change in the two TbResponseReceiver callbacks is posted through runOnUiThread, so
 * those callbacks do not have to arrive on the UI thread.
 */
public class AccountListListActivity extends LoggedInActivity
        implements NavigationView.OnNavigationItemSelectedListener, TbResponseReceiver
{

    // number of accounts fetched per request
    private static final int DEFAULT_ACCOUNTS_ON_PAGE = 32;

    /**
     * Loading indicator and its text. hideNetworkViews hides both, and it runs after each reply,
     * each error, Cancel in the error dialog and a back press.
     */
    public ProgressBar networkProgressBar;
    public TextView networkTextView;
    /**
     * The empty-state texts and image are set once in onCreate. The Cancel branch of the error
     * dialog shows them through ShowNoAccountViews when the model holds no accounts.
     */
    public TextView emptyStateTitleTextView;
    public TextView emptyStateDescriptionTextView;
    public ImageView emptyStateImageView;

    /**
     * Nothing here turns its spinner on; the layout does that itself when the user pulls. Each
     * reply and each error turns it off.
     */
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The error dialog now on screen, or null. errorForRequest replaces it, and onPause dismisses
     * and clears it.
     */
    public AlertDialog alertDialog;

    public SwipeRefreshLayout.OnRefreshListener refreshListener = new
            SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    TbLog.logDebug("Used pull to refresh");
                    // Pull to refresh asks again only for the first page, 32 accounts at offset 0.
                    // Rows further down are requested again by getView only when their accounts
                    // are missing from the model.
                    WebserviceOperation operation = SessionState.getCommunicator().createGetAccountsOperation(DEFAULT_ACCOUNTS_ON_PAGE, 0);
                    operation.receiver = AccountListListActivity.this;
                    ViewUtils.submitOperation(operation);
                }
            };

    //show and paginate accounts list
    public BaseAdapter accountAdapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            // The row count comes straight from the shared model, so the list is as long as the
            // model reports. A row whose account is not present yet is drawn blank and triggers a
            // page request in getView.
            return SessionState.getCommunicator().getModel().getNumberOfAccounts();
        }

        @Override
        public Object getItem(int position)
        {
            // Neither this nor getItemId is used by this screen; the click listener looks the
            // account up in the model by position instead.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused as it is. Only a null convertView inflates
            // list_item_account.
            View viewToReturn = convertView;
            if (viewToReturn == null)
            {
                viewToReturn = ViewUtils.inflate(parent, R.layout.list_item_account, parent, false);
            }

            // This is the start of the page holding this row, rounded down to a multiple of 32.
            // Position 70 gives 70 / 32 = 2, so the offset is 64 and the request covers positions
            // 64 to 95. Position 31 gives offset 0. It is only used when the account is null.
            int offset = (position / DEFAULT_ACCOUNTS_ON_PAGE) * DEFAULT_ACCOUNTS_ON_PAGE;
            // The account is read by the same position the ListView uses, so list position and
            // model index are the same number. Null means the account is not in the model yet.
            TbAccount account = SessionState.getCommunicator().getModel().getAccount(position);

            if (account != null)
            {
                TextView identifier = ((TextView) viewToReturn.findViewById(R.id.account_identifier_textView));
                // Both balance branches below set a colour: errorColor when isNegativeAmount is
                // true, successColor otherwise. That way a recycled row never keeps the previous
                // account's colour.
                identifier.setText(account.getAccountName());

                //set balance
                if(account.isNegativeAmount()){
                    ((TextView) viewToReturn.findViewById(R.id.account_end_balance_textView)).setTextColor(ThemeColors.errorColor);
                }else{
                    ((TextView) viewToReturn.findViewById(R.id.account_end_balance_textView)).setTextColor(ThemeColors.successColor);
                }

                ((TextView) viewToReturn.findViewById(R.id.account_end_balance_textView)).setText(account.getLocalizedEndBalanceWihtCurrency());

                //set balance date
                boolean showDate = (!(account.getLocalizedEndBalanceDate().isEmpty()));
                TextView accountDate = ((TextView) viewToReturn.findViewById(R.id.account_end_balance_date_textView));
                // The date is hidden with INVISIBLE rather than GONE, so the row keeps its layout
                // when no end-balance date is known. Any old text stays in the view but cannot be
                // seen.
                if (showDate) {
                    accountDate.setText(account.getLocalizedEndBalanceDate());
                    accountDate.setVisibility(View.VISIBLE);
                }
                else
                {
                    accountDate.setVisibility(View.INVISIBLE);
                }
            }
            //account not fetched yet, request the page containing it
            if (account == null)
            {
                // A recycled row would still show the account it was drawn for last.
                ((TextView) viewToReturn.findViewById(R.id.account_identifier_textView)).setText("");
                ((TextView) viewToReturn.findViewById(R.id.account_end_balance_textView)).setText("");
                ((TextView) viewToReturn.findViewById(R.id.account_end_balance_date_textView)).setText("");
                WebserviceOperation operation = SessionState.getCommunicator().createGetAccountsOperation(DEFAULT_ACCOUNTS_ON_PAGE, offset);
                operation.receiver = AccountListListActivity.this;
                // The reply to this page request lands in receivedResponseForRequest, because this
                // activity is set as receiver.
                ViewUtils.submitOperation(operation);
            }

            return viewToReturn;
        }
    };

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // An account that has not been fetched is only logged; no detail screen opens for it.
            if (SessionState.getCommunicator().getModel().getAccount(position) == null)
            {
                TbLog.logInfo("User tapped account at position " + position + " which is not fetched yet.");
                return;
            }

            Intent accountInfoIntent = new Intent(AccountListListActivity.this, AccountListActivity.class);
            // The list position goes out as accountIndex. It works as a model index because
            // getView reads accounts by that same position.
            accountInfoIntent.putExtra("accountIndex", position);
            startActivity(accountInfoIntent);
        }
    };
    public static final int DEFAULT_INDEX = 0;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // When the inherited locked flag is set, onCreate stops right after super.onCreate: no
        // layout is set, no views are bound and no request is made.
        if(locked){
            return;
        }
        setContentView(R.layout.activity_account_list);

        ListView listView;

        SessionState.getCommunicator().getModel().clearAccounts();
        WebserviceOperation operation = SessionState.getCommunicator().createGetAccountsOperation(DEFAULT_ACCOUNTS_ON_PAGE, 0);
        operation.receiver = AccountListListActivity.this;
        // This first request goes through the client's submit directly. The other request sites
        // use ViewUtils.submitOperation.
        SessionState.getCommunicator().getClient().submit(operation);

        findViewById(R.id.app_bar).setBackgroundColor(ThemeColors.primaryColor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ThemeColors.secondaryColor);
        toolbar.setTitleTextColor(ThemeColors.infoColor);
        getWindow().setStatusBarColor(ThemeColors.dividerColor);
        AppUtils.storeAppState(ListType.LIST_ACCOUNT);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar icon goes through onBackPressed, so it too leads back to the
                // dashboard.
                onBackPressed();
            }
        });

        //setup back button
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        networkProgressBar = (ProgressBar) findViewById(R.id.account_list_network_progressBar);
        // The spinner is tinted with a fixed colour instead of a ThemeColors value.
        networkProgressBar.getIndeterminateDrawable().setColorFilter(0xFF808080, PorterDuff.Mode.SRC_ATOP);
        networkTextView = (TextView) findViewById(R.id.account_list_network_textView);

        emptyStateTitleTextView = (TextView) findViewById(R.id.account_list_emptyState_title_textView);
        emptyStateTitleTextView.setText(R.string.PaymentList_EmptyState_Account_Title);

        emptyStateDescriptionTextView = (TextView) findViewById(R.id.account_list_emptyState_description_textView);
        emptyStateDescriptionTextView.setText(R.string.PaymentList_EmptyState_Account_Description);

        emptyStateImageView = (ImageView) findViewById(R.id.account_list_emptyState_imageView);
        emptyStateImageView.setImageResource(R.drawable.empty_state_icon);

        // runOnUiThread runs the action at once when called on the UI thread, and onCreate is on
        // it. So the empty state is hidden and the loading views shown before the list is
        // attached, and they stay that way until the first reply or error.
        runOnUiThread(new HideNoAccountViews(this));
        runOnUiThread(new ShowLoadingViews(this));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        listView = (ListView) findViewById(R.id.accounts_listView);
        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(itemClickListener);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

    }

    @Override
    public void receivedResponseForRequest(WebserviceOperation operation)
    {
        // One handler serves every page request and does not look at the operation. Each reply
        // stops the indicators and the refresh spinner, then posts OnAccountsLoaded.
        hideNetworkViews();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        runOnUiThread(new OnAccountsLoaded(this));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int viewId = menuItem.getItemId();
        // Navigation is delegated to AppUtils with the menu item's id, and then the drawer is
        // closed. Returning true lets the NavigationView show the item as selected.
        AppUtils.navigateToItem(viewId, this);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void errorForRequest(WebserviceOperation operation, String header, String message)
    {
        // The whole dialog is built inside runOnUiThread, so this callback can be called from any
        // thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //remove network views
                hideNetworkViews();
                swipeRefreshLayout.setRefreshing(false);

                AlertDialog.Builder builder = new AlertDialog.Builder(AccountListListActivity.this);
                builder.setTitle(header);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.Button_Retry, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //retry request
                        runOnUiThread(new HideNoAccountViews(AccountListListActivity.this));
                        // Retry hides the empty state and shows the loading views again before
                        // asking the client to resend what failed. The result then comes back
                        // through the same two callbacks.
                        runOnUiThread(new ShowLoadingViews(AccountListListActivity.this));
                        SessionState.getCommunicator().getClient().retryFailed();
                    }
                });
                builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        //cancel retry and dismiss dialog
                        hideNetworkViews();
                        // Cancel drops the failed requests. If the model still has no accounts,
                        // the empty state is shown instead of a blank list.
                        SessionState.getCommunicator().getClient().clearFailed();
                        if (SessionState.getCommunicator().getModel().getNumberOfAccounts() == 0)
                        {
                            runOnUiThread(new ShowNoAccountViews(AccountListListActivity.this));
                        }
                    }
                });
                // The back key and touches outside do not close the dialog. It goes away only
                // through Retry, Cancel or the dismissal in onPause.
                builder.setCancelable(false);
                // The dialog is kept in a field so onPause can dismiss it; an earlier one is
                // dismissed here, since Retry and Cancel act on every failed request.
                if (alertDialog != null) alertDialog.dismiss();
                alertDialog = builder.create();
                alertDialog.show();

                // The title is styled on the created dialog after show().
                ThemeColors.styleAlertDialogTitle(alertDialog);
            }
        });
    }

    // if the back button is pressed, the user return to the dashboard
    @Override
    public void onBackPressed()
    {
        hideNetworkViews();
        Intent intent = new Intent(AccountListListActivity.this, DashboardActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing dashboard instance forward and closes the
        // activities above it. This one is then finished as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPause()
    {
        if(alertDialog != null)
        {
            // Dismissing here keeps the dialog from staying attached to a window that is going
            // away. The field is nulled so the next error builds a new one.
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        // onRestart runs only when a stopped activity comes back, not on first start. If the model
        // is empty then, for example after Cancel on a failed first page, the first page is
        // requested again.
        if (SessionState.getCommunicator().getModel().getNumberOfAccounts() == 0 )
        {
            WebserviceOperation operation = SessionState.getCommunicator().createGetAccountsOperation(DEFAULT_ACCOUNTS_ON_PAGE, 0);
            operation.receiver = AccountListListActivity.this;
            ViewUtils.submitOperation(operation);
        }
    }

    /**
     * Hides the network progress views
     * */
    public final void hideNetworkViews()
    {
        // Posting through runOnUiThread lets this be called from any thread. On the UI thread it
        // runs at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                networkProgressBar.setVisibility(View.INVISIBLE);
                networkTextView.setVisibility(View.INVISIBLE);
            }
        });
    }

}
