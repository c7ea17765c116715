/*
 * Shows one of four payment-order lists (to be signed, to be sent, transmitted, or the VEU orders
 * of one bank), chosen by the ListMode passed in the intent or restored from saved state. onCreate
 * clears the matching model list (except for VEU), submits a fetch operation whose receiver is
 * this activity, and binds an OrderListAdapter to the ListView. receivedResponseForRequest and
 * errorForRequest then update the list, the progress views and the empty state. Order data and
 * selections live in the shared model reached through SessionState.getCommunicator(), and list
 * positions index into it directly. Network callbacks can arrive off the UI thread, so the view
 * helpers post their changes through runOnUiThread.
 */
package com.allevel.tembanking.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.guard.ListType;
import app.ui.guard.ThemeColors;
import app.session.SessionState;
import app.ui.LoggedInActivity;
import app.payment.signing.OrderListAdapter;
import app.payment.signing.SigningActionMode;
import app.util.AppUtils;
import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbOrder;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.tlib.TbVeuBank;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.tlib.TembankingComm;
import com.allevel.tembanking.tlib.WebserviceOperation;

/**
 * This activity displays lists of payments:
 * <ol>
 * <li>To be signed</li>
 * <li>To be sent</li>
 * <li>Already sent</li>
 * <li>VEU</li>
 * </ol>
 */
public class PaymentListActivity extends LoggedInActivity implements NavigationView.OnNavigationItemSelectedListener, TbResponseReceiver {
    /**
     * Decides which model list, web service operation, title and empty-state text every handler
     * uses; onCreate sets it from the intent or saved state, and onSaveInstanceState saves it.
     */
    public ListMode mode;
    /**
     * Index of the VEU bank in the model, read only in VEU branches; it is -1 when neither intent
     * nor saved state carries one, and it is forwarded to PhysicalPaymentActivity in every mode.
     */
    public int bankParameterIndex;
    /**
     * Set true by pull to refresh and reloadOrders and reset only in receivedResponseForRequest,
     * so it stays true after a failed request.
     */
    public boolean refreshing = false;
    public ProgressBar progressBar;
    public TextView networkTextView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public ListView listView;
    public OrderListAdapter adapter;
    public TextView emptyTitleView;
    public TextView emptyDescriptionView;
    public ImageView emptyImageView;
    /**
     * Non-null while the contextual selection bar is open; the long-press handler creates it on
     * the first selection and finishSelection clears it.
     */
    public ActionMode actionMode;
    /**
     * The current error dialog, kept so onPause can dismiss it.
     */
    public AlertDialog dialog;
    /**
     * Passed as a Serializable under the key "paymentListMode", both in the starting intent and in
     * saved instance state.
     */
    public enum ListMode
    {
        SIGN, SEND, TRANSMITTED, VEU
    }

    /**
     * Registered only for non-VEU lists in onCreate. It hides the empty state and ends any open
     * selection on the UI thread, since selections are held by list position, and then requests
     * the first page of the current list again.
     */
    public final SwipeRefreshLayout.OnRefreshListener pullToRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Refresh your list here...
            TbLog.logDebug("Used pull to refresh");

            refreshing = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideEmptyState();

                    if (actionMode != null) {
                        finishSelection();
                    }
                }
            });

            // Call the webservice for updating the order lists
            WebserviceOperation webserviceOperation;
            // Unlike onCreate, this path does not clear the model list before requesting it.
            switch (mode) {
                case SIGN:
                    webserviceOperation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.SIGN, 32, 0, true);
                    webserviceOperation.receiver = PaymentListActivity.this;
                    ViewUtils.submitOperation(webserviceOperation);
                    break;
                case SEND:
                    webserviceOperation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.SEND, 32, 0, true);
                    webserviceOperation.receiver = PaymentListActivity.this;
                    ViewUtils.submitOperation(webserviceOperation);
                    break;
                case TRANSMITTED:
                    webserviceOperation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.TRANSMITTED, 32, 0, true);
                    webserviceOperation.receiver = PaymentListActivity.this;
                    ViewUtils.submitOperation(webserviceOperation);
                    break;
                // onCreate disables the swipe layout for VEU, so this case only logs and requests
                // nothing.
                case VEU:
                    TbLog.logError("Used pull to refresh in VEU mode");
                    break;
                default:
                    TbLog.logError("Unhandled mode: " + mode);
                    return;
            }
        }
    };

    /**
     * Request code 1 is the code itemClickListener uses to start PhysicalPaymentActivity. On
     * RESULT_OK the returned "message" extra is shown in an indefinite Snackbar; String.valueOf
     * turns a missing extra into the text "null".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String result = String.valueOf(data.getStringExtra("message"));

                // Open the message layer with message
                Snackbar bar = Snackbar.make(
                        findViewById(R.id.paymentListLayout), result,
                        Snackbar.LENGTH_INDEFINITE);
                // LENGTH_INDEFINITE keeps the bar up until the user taps OK.
                // The listener can stay empty because Snackbar dismisses itself when its action is
                // tapped.
                bar.setAction(R.string.Button_OK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                bar.setActionTextColor(ThemeColors.primaryColor);
                bar.show();
            }
        }
    }

    /**
     * Opens the tapped order in PhysicalPaymentActivity. A row whose order is not in the model yet
     * is only logged, and nothing is started for it.
     */
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            PhysicalPaymentActivity.PaymentMode paymentMode = null;

            switch (mode) {
                case SIGN:
                    // The list position is used directly as the model index, so adapter rows
                    // must stay in the model's order.
                    TbOrder orderSign = SessionState.getCommunicator().getModel().getOrderToBeSigned(position);
                    if (orderSign == null) {
                        // Payment is not fetched (yet)
                        TbLog.logInfo("User tapped payment (to be signed) at position " + position + " which is not fetched yet.");
                        return;
                    } else {
                        paymentMode = PhysicalPaymentActivity.PaymentMode.SIGN;
                    }
                    break;
                case SEND:
                    TbOrder orderSend = SessionState.getCommunicator().getModel().getOrderToBeSent(position);
                    if (orderSend == null) {
                        // Payment is not fetched (yet)
                        TbLog.logInfo("User tapped payment (to be sent) at position " + position + " which is not fetched yet.");
                        return;
                    } else {
                        paymentMode = PhysicalPaymentActivity.PaymentMode.SEND;
                    }
                    break;
                case TRANSMITTED:
                    TbOrder orderTransmitted = SessionState.getCommunicator().getModel().getOrderTransmitted(position);
                    if (orderTransmitted == null) {
                        // Payment is not fetched (yet)
                        TbLog.logInfo("User tapped payment (transmitted) at position " + position + " which is not fetched yet.");
                        return;
                    } else {
                        paymentMode = PhysicalPaymentActivity.PaymentMode.TRANSMITTED;
                    }
                    break;
                case VEU:
                    // In VEU mode the order comes from the bank at bankParameterIndex, not from
                    // the shared order lists.
                    TbVeuBank bank = SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex);
                    if (bank.getOrder(position) == null)
                    {
                        // Payment is not fetched (yet)
                        TbLog.logInfo("User tapped payment (VEU) at position " + position + " which is not fetched yet.");
                        return;
                    }
                    else {
                        paymentMode = PhysicalPaymentActivity.PaymentMode.VEU;
                    }
                    break;
                default:
                    break;
            }

            // The extras hand over the mode, the bank index and the tapped position, which is the
            // same index used with the model above; request code 1 ties the returned result to
            // onActivityResult.
            Intent intent = new Intent(PaymentListActivity.this, PhysicalPaymentActivity.class);
            intent.putExtra("paymentMode", paymentMode);
            intent.putExtra("bankParameterIndex", bankParameterIndex);
            intent.putExtra("physicalPaymentIndex", position);
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Toggles the pressed order's selection in the model, then keeps the contextual action bar in
     * step with the number of selected orders. An order that refuses signing (SIGN) or sending
     * (SEND) is logged and its selection is left unchanged.
     */
    public final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
            // Switches on the adapter's listMode, which onCreate set from mode when it built the
            // adapter.
            switch (adapter.listMode) {
                case SIGN:
                    TbOrder orderSign = SessionState.getCommunicator().getModel().getOrderToBeSigned(position);
                    if (orderSign != null) {
                        if (!orderSign.isSignAllowed()) {
                            TbLog.logInfo("Order at position=" + position + " is not allowed to be signed.");
                        } else if (SessionState.getCommunicator().getModel().isOrderToBeSignedSelected(position)) {
                            SessionState.getCommunicator().getModel().deselectOrderToBeSigned(position);
                        } else {
                            SessionState.getCommunicator().getModel().selectOrderToBeSigned(position);
                        }
                    } else {
                        TbLog.logInfo("Order at position=" + position + " is not present.");
                    }
                    break;
                case SEND:
                    TbOrder orderSend = SessionState.getCommunicator().getModel().getOrderToBeSent(position);
                    if (orderSend != null) {
                        if (!orderSend.isSendAllowed()) {
                            TbLog.logInfo("Order at position=" + position + " is not allowed to be sent.");
                        } else if (SessionState.getCommunicator().getModel().isOrderToBeSentSelected(position)) {
                            SessionState.getCommunicator().getModel().deselectOrderToBeSent(position);
                        } else {
                            SessionState.getCommunicator().getModel().selectOrderToBeSent(position);
                        }
                    } else {
                        TbLog.logInfo("Order at position=" + position + " is not present.");
                    }
                    break;
                case TRANSMITTED:
                    TbLog.logError("Transmitted list does not offer selection");
                    break;
                case VEU:
                    // Uses adapter.veuBank, the bank that onCreate gave the adapter for VEU mode.
                    if (adapter.veuBank.getOrder(position) != null) {
                        if (adapter.veuBank.isOrderSelected(position)) {
                            adapter.veuBank.deselectOrder(position);
                        }
                        else {
                            adapter.veuBank.selectOrder(position);
                        }
                    } else {
                        TbLog.logInfo("Order at position=" + position + " is not present.");
                    }
                    break;
            }

            // The first selected order opens the bar and losing the last selection finishes it;
            // for example, selecting one order opens SigningActionMode, and deselecting that same
            // order finishes it.
            boolean atLeastOneOrderSelected = adapter.getSelectedCount() > 0;
            if (atLeastOneOrderSelected && actionMode == null) {
                // SigningActionMode receives this activity, the adapter and mode, so it acts on
                // the same selection that is held in the model.
                actionMode = startActionMode(new SigningActionMode(PaymentListActivity.this, adapter, mode));
            } else if (!atLeastOneOrderSelected && actionMode != null) {
                actionMode.finish();
            }

            if (actionMode != null) {
                // Adjust contextual action bar title
                int selectedCount = adapter.getSelectedCount();
                // A count of 0 clears the title and 1 uses the singular text; a larger count is
                // formatted into the plural string, so 3 selected orders give that string filled
                // with 3.
                switch (selectedCount) {
                    case 0:
                        actionMode.setTitle(null);
                        break;
                    case 1:
                        actionMode.setTitle(R.string.FileList_Payment);
                        break;
                    default:
                        actionMode.setTitle(getString(R.string.FileList_Payments, selectedCount));
                        break;
                }

                // Mark list selected item
                switch (mode) {
                    case SIGN: {
                        boolean selected = SessionState.getCommunicator().getModel().isOrderToBeSignedSelected(position);
                        view.setBackgroundColor(selected ? 0xFFCCCCCC : 0x00000000);
                        break;
                    }
                    case SEND: {
                        boolean selected = SessionState.getCommunicator().getModel().isOrderToBeSentSelected(position);
                        view.setBackgroundColor(selected ? 0xFFCCCCCC : 0x00000000);
                        break;
                    }
                    case TRANSMITTED: {
                        TbLog.logError("Transmitted list does not offer selection");
                        break;
                    }
                    case VEU: {
                        boolean selected = SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex).isOrderSelected(position);
                        view.setBackgroundColor(selected ? 0xFFCCCCCC : 0x00000000);
                        break;
                    }
                }
            }

            // Make sure that your event handler *consumes* the event.
            return true;
        }
    };

    /**
     * When the inherited locked flag is set, setup stops before any layout is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(locked) return;
        setContentView(R.layout.activity_payment_list);

        // Try to get information from intent
        mode = (ListMode) getIntent().getSerializableExtra("paymentListMode");
        bankParameterIndex = getIntent().getIntExtra("bankParameterIndex", -1);
        if (mode == null) {
            // If nothing was fetched from intent, maybe it was saved instance state
            if (savedInstanceState != null) {
                mode = (ListMode) savedInstanceState.getSerializable("paymentListMode");
                bankParameterIndex = savedInstanceState.getInt("bankParameterIndex", -1);
            } else {
                TbLog.showFatalError(this, "Could not get information neither from intent nor saved instance state.");
            }
        } else {
            TbLog.logInfo("User navigated to another list. Clear payments model (except for VEU) and trigger a new request for fetching.");

            WebserviceOperation webserviceOperation;
            // Each non-VEU list is cleared in the model before its first page is requested. The
            // VEU bank's orders stay in place while they are fetched again.
            switch (mode) {
                case SIGN:
                    SessionState.getCommunicator().getModel().clearOrdersToBeSigned();
                    webserviceOperation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.SIGN, 32, 0, true);
                    webserviceOperation.receiver = PaymentListActivity.this;
                    ViewUtils.submitOperation(webserviceOperation);
                    break;
                case SEND:
                    SessionState.getCommunicator().getModel().clearOrdersToBeSent();
                    webserviceOperation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.SEND, 32, 0, true);
                    webserviceOperation.receiver = PaymentListActivity.this;
                    ViewUtils.submitOperation(webserviceOperation);
                    break;
                case TRANSMITTED:
                    SessionState.getCommunicator().getModel().clearOrdersTransmitted();
                    webserviceOperation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.TRANSMITTED, 32, 0, true);
                    webserviceOperation.receiver = PaymentListActivity.this;
                    ViewUtils.submitOperation(webserviceOperation);
                    break;
                case VEU:
                    // For VEU, we DO NOT clear existing orders
                    TbVeuBank mVeuBank = SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex);
                    webserviceOperation = SessionState.getCommunicator().createVeuGetOrdersOperation(mVeuBank, 32, 0);
                    webserviceOperation.receiver = PaymentListActivity.this;
                    ViewUtils.submitOperation(webserviceOperation);
                    break;
                default:
                    // Unhandled
                    TbLog.logError("Unhandled mode: " + mode);
                    break;
            }
        }

        // Set custom colors
        View v = findViewById(R.id.app_bar);
        v.setBackgroundColor(ThemeColors.primaryColor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ThemeColors.secondaryColor);
        toolbar.setTitleTextColor(ThemeColors.infoColor);
        getWindow().setStatusBarColor(ThemeColors.dividerColor);

        switch (mode) {
            case SIGN:
                AppUtils.storeAppState(ListType.LIST_SIGN);
                break;
            case SEND:
                AppUtils.storeAppState(ListType.LIST_SEND);
                break;
            case TRANSMITTED:
                AppUtils.storeAppState(ListType.LIST_TRANSMITTED);
                break;
            case VEU:
                AppUtils.storeAppState(ListType.LIST_VEU);
                break;
            default:
                break;
        }

        // Set title
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        switch (mode) {
            case SIGN:
                toolbar.setTitle(R.string.PaymentList_NavTitle_Sign);
                break;
            case SEND:
                toolbar.setTitle(R.string.PaymentList_NavTitle_Send);
                break;
            case TRANSMITTED:
                toolbar.setTitle(R.string.PaymentList_NavTitle_Transmitted);
                break;
            case VEU:
                toolbar.setTitle(R.string.PaymentList_NavTitle_VeuPayments);
                break;
            default:
                break;
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        // The navigation icon behaves like the back key, so it goes through the explicit
        // navigation in onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Get progress bar views
        progressBar = (ProgressBar) findViewById(R.id.payment_list_network_progressBar);
        // SRC_ATOP tints the indeterminate spinner grey while keeping its shape.
        Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        progressDrawable.setColorFilter(0xFF808080, PorterDuff.Mode.SRC_ATOP);
        networkTextView = (TextView) findViewById(R.id.payment_list_network_textView);

        // Get title & image views
        emptyTitleView = (TextView) findViewById(R.id.payment_list_emptyState_title_textView);
        emptyDescriptionView = (TextView) findViewById(R.id.payment_list_emptyState_description_textView);
        emptyImageView = (ImageView) findViewById(R.id.payment_list_emptyState_imageView);
        emptyImageView.setImageResource(R.drawable.empty_state_icon);
        // The empty state starts hidden and the progress views start shown; they change once a
        // response or an error arrives.
        hideEmptyState();

        // Show network progress bar
        showNetworkProgress();

        //Initiate the pull to refresh functionality
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // VEU lists cannot be pulled to refresh; onRestart refetches them instead.
        if (mode == ListMode.VEU) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setOnRefreshListener(pullToRefreshListener);
        }

        // The list view
        listView = (ListView) findViewById(R.id.payments_listView);
        // Non-VEU adapters get null for the bank; the VEU adapter is bound to the bank at
        // bankParameterIndex.
        if (mode != ListMode.VEU) {
            adapter = new OrderListAdapter(this, mode, null);
        } else {
            TbVeuBank bank = SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex);
            adapter = new OrderListAdapter(this, mode, bank);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Redraws the list from the model, then shows a Snackbar at most once for the result string
     * stored under "cardReaderResult" in TbPreferences.
     */
    @Override
    public void onResume() {
        super.onResume();

        adapter.notifyDataSetChanged();

        String cardReaderResult = TbPreferences.stringForKey("cardReaderResult");

        // A missing key becomes an empty local string, and nothing else happens on this branch.
        if (cardReaderResult == null) {
            // Nothing done so far
            cardReaderResult = "";
        }
        else {
            // Result messages
            Snackbar bar;
            // Only these four values produce a message. Any other value, including the empty
            // string written after a message is shown, returns without touching the preference.
            if (cardReaderResult.equals("C55")) {
                // A payment was cancelled
                bar = Snackbar.make(
                        findViewById(R.id.paymentListLayout),
                        R.string.Documents_Cancellation_SuccessMessage,
                        Snackbar.LENGTH_INDEFINITE);
                bar.setAction(R.string.Button_OK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else if (cardReaderResult.equals("freeOrderSigned")) {
                // A free order was signed
                bar = Snackbar.make(
                        findViewById(R.id.paymentListLayout),
                        R.string.Documents_Order_SignOnly_SuccessMessage,
                        Snackbar.LENGTH_INDEFINITE);
                bar.setAction(R.string.Button_OK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            else if (cardReaderResult.equals("signedSent")) {
                // Order(s) signed and sent
                bar = Snackbar.make(
                        findViewById(R.id.paymentListLayout),
                        R.string.Payment_SuccessMessage_SignAndSent,
                        Snackbar.LENGTH_INDEFINITE);
                bar.setAction(R.string.Button_OK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
            // A payment (or multiple payments) was signed
            else if (cardReaderResult.equals("signed")) {
                bar = Snackbar.make(
                        findViewById(R.id.paymentListLayout),
                        R.string.Payment_SuccessMessage_Sign,
                        Snackbar.LENGTH_INDEFINITE);
                bar.setAction(R.string.Button_OK, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing
                    }
                });
            } else {
                // Nothing to show
                return;
            }

            // Every shown result is reset, so it appears once.
            TbPreferences.setString("", "cardReaderResult");
            bar.setActionTextColor(ThemeColors.primaryColor);
            bar.show();
        }
    }

    /**
     * Redraws the list on the UI thread, then shows or hides the empty state based on the model's
     * count for the current mode; for example, a SEND list with 0 orders to be sent shows the
     * send-specific empty text. finishSelection and receivedResponseForRequest call it.
     */
    public final void updateOrderList(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

        switch (mode) {
            case SIGN:
                if (SessionState.getCommunicator().getModel().getNumberOfOrdersToBeSigned() == 0) {
                    showEmptyState();
                } else {
                    hideEmptyState();
                }
                break;
            case SEND:
                if (SessionState.getCommunicator().getModel().getNumberOfOrdersToBeSent() == 0) {
                    showEmptyState();
                } else {
                    hideEmptyState();
                }
                break;
            case TRANSMITTED:
                if (SessionState.getCommunicator().getModel().getNumberOfOrdersTransmitted() == 0) {
                    showEmptyState();
                } else {
                    hideEmptyState();
                }
                break;
            case VEU:
                // VEU counts only the orders of the bank at bankParameterIndex.
                if (SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex).getNumberOfOrders() == 0) {
                    showEmptyState();
                } else {
                    hideEmptyState();
                }
                break;
            default:
                // Unhandled
                break;
        }
    }

    /**
     * Hands drawer selections to AppUtils.navigateToItem, closes the drawer at its start edge and
     * returns true to mark the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        AppUtils.navigateToItem(item.getItemId(), this);
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Called when a fetch fails. It hides the progress views, stops the swipe spinner and shows a
     * dialog. Retry shows the progress views again and calls the client's retryFailed; Cancel
     * calls clearFailed and shows the empty state.
     */
    @Override
    public void errorForRequest(WebserviceOperation webserviceOperation, final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideNetworkProgress();
                if (mode != ListMode.VEU) {
                    // This already runs on the UI thread, so runOnUiThread executes this block at
                    // once. VEU lists never start the swipe spinner.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentListActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.Button_Retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showNetworkProgress();
                        SessionState.getCommunicator().getClient().retryFailed();

                        hideEmptyState();
                    }
                });
                builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        hideNetworkProgress();
                        SessionState.getCommunicator().getClient().clearFailed();

                        // Show "no payments" layer / alert box
                        showEmptyState();
                    }
                });
                // The dialog is not cancelable, so it closes only through Retry, Cancel or the
                // dismiss in onPause.
                builder.setCancelable(false);
                dialog = builder.create();
                dialog.show();
                ThemeColors.styleAlertDialogTitle(dialog);
            }
        });
    }

    /**
     * Back navigation is explicit instead of popping the stack: VEU lists return to
     * BankParameterListActivity and all other modes return to DashboardActivity.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target and removes the activities
     * above it, and finish then closes this list.
     */
    @Override
    public void onBackPressed(){
        // Hide network progress bar
        hideNetworkProgress();

        Intent intent;

        // Determine destination depending on mode
        if (mode == ListMode.VEU) {
            // Back to bank list activity
            intent = new Intent(PaymentListActivity.this, BankParameterListActivity.class);
        } else {
            // Back to dashboard
            intent = new Intent(PaymentListActivity.this, DashboardActivity.class);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PaymentListActivity.this.startActivity(intent);
        finish();
    }

    /**
     * A shown error dialog is dismissed and dropped before pausing; a later failure builds a new
     * one.
     */
    @Override
    public void onPause() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onPause();
    }

    /**
     * Reloads the list when it is shown again
     */
    @Override
    public void onRestart() {
        super.onRestart();

        // Refresh list if it was empty (VEU lists are always refreshed)
        switch (mode) {
            case SIGN:
                if (SessionState.getCommunicator().getModel().getNumberOfOrdersToBeSigned() == 0) {
                    showNetworkProgress();
                    WebserviceOperation webserviceOperation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.SIGN, 32, 0, true);
                    webserviceOperation.receiver = PaymentListActivity.this;
                    ViewUtils.submitOperation(webserviceOperation);
                }
                break;
            case SEND:
                if (SessionState.getCommunicator().getModel().getNumberOfOrdersToBeSent() == 0) {
                    showNetworkProgress();
                    WebserviceOperation webserviceOperation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.SEND, 32, 0, true);
                    webserviceOperation.receiver = PaymentListActivity.this;
                    ViewUtils.submitOperation(webserviceOperation);
                }
                break;
            case VEU:
                showNetworkProgress();
                TbVeuBank mVeuBank = SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex);
                WebserviceOperation webserviceOperation = SessionState.getCommunicator().createVeuGetOrdersOperation(mVeuBank, 32, 0);
                webserviceOperation.receiver = PaymentListActivity.this;
                ViewUtils.submitOperation(webserviceOperation);
                break;
            default:
                break;
        }

        // Ends any selection that was left open before the activity was stopped.
        if(actionMode != null){
            actionMode.finish();
        }
    }

    /**
     * Saves the two values that onCreate reads back when the intent carries no mode.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TbLog.logDebug("outState=" + outState);
        outState.putSerializable("paymentListMode", mode);
        outState.putInt("bankParameterIndex", bankParameterIndex);
    }

    @Override
    public void receivedResponseForRequest(WebserviceOperation webserviceOperation) {
        // The adapter is told first: the model changed on the request thread, and a layout pass
        // before its notification (hiding the progress views starts one) throws.
        // Get orders list to update the UI
        updateOrderList();

        // The progress views are hidden and refreshing is reset on every response, whichever
        // operation produced it.
        hideNetworkProgress();
        refreshing = false;

        // Refresh CAB for updated data
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (actionMode != null) {
                    actionMode.invalidate();
                }

                if (mode != ListMode.VEU) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * INVISIBLE keeps the views' layout space, so the surrounding layout does not shift when the
     * empty state toggles. The change is posted because network callbacks call this method too.
     */
    public final void hideEmptyState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyTitleView.setVisibility(View.INVISIBLE);
                emptyDescriptionView.setVisibility(View.INVISIBLE);
                emptyImageView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Posted to the UI thread because response and error callbacks call it; showNetworkProgress
     * reverses it.
     */
    public final void hideNetworkProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                networkTextView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Refreshes the orders in this list after an operation that invalidated the current data
     */
    public void reloadOrders(){
        refreshing = true;
        WebserviceOperation webserviceOperation;
        switch (mode) {
            case SIGN:
                webserviceOperation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.SIGN, 32, 0, true);
                break;
            case SEND:
                webserviceOperation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.SEND, 32, 0, true);
                break;
            case VEU:
                TbVeuBank mVeuBank = SessionState.getCommunicator().getModel().getVeuBank(bankParameterIndex);
                webserviceOperation = SessionState.getCommunicator().createVeuGetOrdersOperation(mVeuBank, 32, 0);
                break;
            default:
                // Unhandled
                return;
        }
        // The response then goes through receivedResponseForRequest, which redraws the list and
        // resets refreshing.
        webserviceOperation.receiver = this;
        ViewUtils.submitOperation(webserviceOperation);
    }

    /**
     * Finishes the active selection mode and updates the list
     */
    public void finishSelection() {
        if(actionMode != null) {
            actionMode.finish();
            actionMode = null;
            updateOrderList();
        }
    }

    /**
     * Each mode sets its own description text; the title text is not changed here, and onCreate
     * sets the image.
     */
    public final void showEmptyState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emptyTitleView.setVisibility(View.VISIBLE);
                emptyDescriptionView.setVisibility(View.VISIBLE);
                emptyImageView.setVisibility(View.VISIBLE);
                switch (mode) {
                    case SIGN: {
                        emptyDescriptionView.setText(R.string.PaymentList_EmptyState_Sign_Description);
                        break;
                    }
                    case SEND: {
                        emptyDescriptionView.setText(R.string.PaymentList_EmptyState_Send_Description);
                        break;
                    }
                    case TRANSMITTED: {
                        emptyDescriptionView.setText(R.string.PaymentList_EmptyState_Transmitted_Description);
                        break;
                    }
                    case VEU: {
                        emptyDescriptionView.setText(R.string.PaymentList_EmptyState_Veu_Description);
                        break;
                    }
                    default: {
                        TbLog.logError("Unhandled mode: " + mode);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Shows the spinner and its text. onCreate, onRestart and the Retry button call it, and
     * hideNetworkProgress undoes it.
     */
    public final void showNetworkProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                networkTextView.setVisibility(View.VISIBLE);
            }
        });
    }
}
