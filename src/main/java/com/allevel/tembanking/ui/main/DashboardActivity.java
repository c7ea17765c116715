/*
 * Runs the dashboard for a logged-in session: a horizontal RecyclerView of balance cards and four
 * payment-list cards, each dimmed or enabled according to permissions in the shared SessionState
 * model. onCreate binds the views and listeners, registers a local "REFRESH_DATA" receiver and
 * calls requestData. requestData submits balance and order-count operations with this activity as
 * their receiver. Their results come back through receivedResponseForRequest or errorForRequest,
 * which post view updates with runOnUiThread. BalanceAdapter keeps no list of its own: it reads
 * balances from the model at bind time and requests a missing page when a slot has no balance yet.
 * The dialog field is shared by showMessageDialog, errorForRequest and onPause.
 */
package com.allevel.tembanking.ui.main;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SnapHelper;
import android.support.v7.widget.LinearSnapHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.guard.ListType;
import app.ui.guard.ThemeColors;
import app.session.SessionState;
import app.ui.LoggedInActivity;
import app.payment.signing.AccountListClickListener;
import app.payment.signing.AccountListLaunchListener;
import app.payment.signing.ActivityUpdateRunnableAlt;
import app.payment.signing.DashboardCountUpdater;
import app.payment.signing.DashboardRefreshListener;
import app.payment.signing.RecyclerFlingTouchListener;
import app.payment.signing.ResetCardColorsRunnable;
import app.payment.signing.SendListClickListener;
import app.payment.signing.ShowNetworkErrorRunnable;
import app.payment.signing.SignListClickListener;
import app.payment.signing.StopRefreshRunnable;
import app.payment.signing.TransmittedListClickListener;
import app.payment.signing.VeuListClickListener;
import app.util.AppUtils;
import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbBalance;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.QuitAppActivity;
import com.allevel.tembanking.ui.accountInformation.AccountListListActivity;

/**
 * This dashboard shows a horizontal list of balance cards and four payment list cards. It receives
 * the web service results it requests and handles navigation drawer items through
 * onNavigationItemSelected.
 */
public class DashboardActivity extends LoggedInActivity
        implements TbResponseReceiver, NavigationView.OnNavigationItemSelectedListener {

    public static final int PLACEHOLDER_INDEX = 0;

    /**
     * Created only in onCreate after the locked check, so it stays null when onCreate returns
     * early; onResume and updateCardAlphas test it before use.
     */
    public RecyclerView.Adapter balanceAdapter;
    public RecyclerView balanceList;

    /**
     * A swipe calls DashboardRefreshListener; a StopRefreshRunnable is posted after every response
     * and every error.
     */
    public SwipeRefreshLayout swipeRefresh;

    public CardView signCard, transmittedCard, sendCard, veuCard;
    public TextView allAccountsText;
    public TextView amountSignText, amountSendText;
    /**
     * Holds the dialog last built by showMessageDialog or errorForRequest. errorForRequest
     * dismisses the held dialog before replacing it, and onPause dismisses it and clears the
     * reference.
     */
    public AlertDialog dialog;

    /**
     * Registered in onCreate for the "REFRESH_DATA" action through LocalBroadcastManager, so only
     * broadcasts sent through this app's local manager reach it. LocalBroadcastManager delivers on
     * the main thread, so reloadData may touch views directly here.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
            TbLog.logInfo("Received broadcast and refresh data.");
        }
    };

    /**
     * Shows a non-cancelable dialog whose only button is OK, which dismisses it. Back presses and
     * outside touches do not close it. openScreen uses it to report a missing permission.
     */
    public final void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(
                R.string.Button_OK,
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);

        // Only the reference is replaced here; an earlier dialog held in the field is not
        // dismissed by this method.
        dialog = builder.create();
        dialog.show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When locked is set, nothing below runs: no layout, no view fields, no receiver
        // registration and no requests. onDestroy copes with this because unregistering a receiver
        // that was never registered does nothing.
        if (locked) {
            return;
        }

        setContentView(R.layout.activity_dashboard);

        amountSignText = findViewById(R.id.textViewAmountSign);
        amountSendText = findViewById(R.id.textViewAmountSend);

        signCard = findViewById(R.id.cardView_sign);
        sendCard = findViewById(R.id.cardView_send);
        transmittedCard = findViewById(R.id.cardView_transmitted);
        veuCard = findViewById(R.id.cardView_VEU);

        AppUtils.storeAppState(ListType.DASHBOARD);

        Toolbar toolbar = findViewById(R.id.toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        setSupportActionBar(toolbar);

        // The toggle links the toolbar's drawer icon to the DrawerLayout. syncState makes the icon
        // match the drawer's current open or closed state.
        android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.NavigationDrawer_Open_Android,
                R.string.NavigationDrawer_Close_Android);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        AppUtils.setupNavigationMenu(navigationView, getApplicationContext());

        // Accounts
        // Adapters and Layout Managers:
        balanceAdapter = new BalanceAdapter();
        // Content Holders:
        balanceList = findViewById(R.id.recyclerView_balance);
        // Horizontal and not reversed, so balance position 0 is the leftmost card.
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getBaseContext(), LinearLayoutManager.HORIZONTAL, false);
        balanceList.setLayoutManager(layoutManager);
        balanceList.setAdapter(balanceAdapter);
        balanceList.setOnTouchListener(new RecyclerFlingTouchListener(DashboardActivity.this));
        // -- Display lists
        allAccountsText = findViewById(R.id.textViewAllAcounts);
        allAccountsText.setOnClickListener(new AccountListLaunchListener(DashboardActivity.this));
        signCard.setOnClickListener(new SignListClickListener(DashboardActivity.this));
        sendCard.setOnClickListener(new SendListClickListener(DashboardActivity.this));
        transmittedCard.setOnClickListener(new TransmittedListClickListener(DashboardActivity.this));
        veuCard.setOnClickListener(new VeuListClickListener(DashboardActivity.this));

        TextView veuTitle = findViewById(R.id.textViewVEU);
        // Html.fromHtml renders any markup in the string resource instead of showing it as literal
        // text.
        veuTitle.setText(Html.fromHtml(getString(R.string.SelectPaymentList_VeuTitle)));

        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new DashboardRefreshListener(DashboardActivity.this));

        // Register the refresh receiver with the local broadcast manager
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Senders must broadcast exactly this action string, or refreshReceiver never fires.
        IntentFilter filter = new IntentFilter("REFRESH_DATA");
        broadcastManager.registerReceiver(refreshReceiver, filter);

        // Activity.runOnUiThread runs the runnable at once when called on the UI thread, as here,
        // so the card colors are reset before the toolbar is styled.
        if (!isDestroyed()) {
            runOnUiThread(new ResetCardColorsRunnable(DashboardActivity.this));
        }

        // This is the same toolbar view as above. The ThemeColors values override the colors from
        // the layout, and the status bar is tinted to match.
        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setBackgroundColor(ThemeColors.secondaryColor);
        myToolbar.setTitleTextColor(ThemeColors.infoColor);
        getWindow().setStatusBarColor(ThemeColors.dividerColor);

        // Requests go out last, after every view field and listener is assigned, because the
        // responses call showBalanceList and resetCardBackgrounds, which use those views.
        requestData();
    }


    @Override
    public void onDestroy() {

        // Unregister the refresh receiver from the local broadcast manager
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);

        super.onDestroy();
    }


    @Override
    public void onResume() {

        super.onResume();

        // This runs immediately because onResume is on the UI thread.
        runOnUiThread(new DashboardCountUpdater(DashboardActivity.this));

        // reloadData calls requestData and updateCardAlphas again. A fresh start therefore goes
        // through onCreate and then onResume, and submits the requests of requestData twice.
        updateCardAlphas();
        reloadData();

        // The adapter is null when onCreate returned early because of locked.
        if (balanceAdapter != null) {
            balanceAdapter.notifyDataSetChanged();
        }
    }

    // Snaps items so that their start edge lines up with the list's start padding
    public SnapHelper snapHelper = new LinearSnapHelper() {
        @Override
        public int[] calculateDistanceToFinalSnap(
                RecyclerView.LayoutManager layoutManager,
                View view) {
            // Returns the distance as {x, 0}. For example, left 120, left decoration 8, leftMargin 4
            // and padding start 16 give {92, 0}.
            int[] out = new int[2];
            // Only horizontal layout managers get a snap distance. Any other layout manager gets
            // {0, 0}, so nothing moves.
            if (layoutManager.canScrollHorizontally()) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                final int left =
                        view.getLeft()
                                - layoutManager.getLeftDecorationWidth(view)
                                - params.leftMargin;
                final int paddingStart = layoutManager.getPaddingLeft();
                // A positive value scrolls right until the item's start reaches the padding; a
                // negative value scrolls left.
                out[0] = left - paddingStart;
            } else {
                out[0] = 0;
            }
            out[1] = 0;
            return out;
        }

        @Override
        public View findSnapView(
                RecyclerView.LayoutManager layoutManager) {
            // Chooses the child whose start edge, after its decoration and margin, lies closest to
            // the start padding. For example, with padding 16 and child starts -200, 10 and 300,
            // the distances are 216, 6 and 284, so the second child is chosen. A tie keeps the
            // earlier child because the test is strict. With no children it returns null.
            final int childCount = layoutManager.getChildCount();

            // Scrolling in X
            final int start = layoutManager.getPaddingLeft();
            // Starting at MAX_VALUE guarantees that the first child examined becomes the first
            // candidate.
            int min = Integer.MAX_VALUE;
            View closestChild = null;

            for (int i = 0; i < childCount; i++) {
                final View child = layoutManager.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int childStart =
                        child.getLeft()
                                - layoutManager.getLeftDecorationWidth(child)
                                - params.leftMargin;
                final int distance = Math.abs(childStart - start);
                if (distance < min) {
                    min = distance;
                    closestChild = child;
                }

            }
            return closestChild;
        }

    };


    /**
     * Receive responses from Web Service and handle them.
     *
     * @param webServiceOperation The performed operation.
     */
    @Override
    public void receivedResponseForRequest(WebserviceOperation webServiceOperation) {

        // Only GET_BALANCES and GET_ORDER_COUNTS get specific handling; every type, handled or
        // not, then falls through to the shared steps after the switch.
        switch (webServiceOperation.getType()) {

            case GET_BALANCES:

                // A balances response that leaves the model with zero balances is handled like a
                // failure and shows the network error view instead of the list.
                if (SessionState.getCommunicator().getModel().getNumberOfBalances() > 0) {

                    showBalanceList();

                    runOnUiThread(new ActivityUpdateRunnableAlt(DashboardActivity.this));

                } else {
                    if (!isDestroyed()) {
                        runOnUiThread(new ShowNetworkErrorRunnable(DashboardActivity.this));
                    }
                }

                break;

            case GET_ORDER_COUNTS:

                // The order counts shown on the cards are refreshed before the alphas are
                // recomputed.
                runOnUiThread(new DashboardCountUpdater(DashboardActivity.this));

                // Responses arrive on the HTTP thread; the views are changed on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCardAlphas();
                    }
                });

                break;

            default:

                TbLog.logDebug("Response for operation '"
                        + webServiceOperation.getType()
                        + "' not handled.");

                break;
        }

        // These steps run for every response type. For GET_ORDER_COUNTS, updateCardAlphas
        // therefore runs twice.
        runOnUiThread(new StopRefreshRunnable(DashboardActivity.this));

        resetCardBackgrounds();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCardAlphas();
            }
        });

    }


    /**
     * Each request depends on its own permission: balances need the financial-status permission,
     * and counts need at least one payment permission. With neither permission, nothing is
     * submitted and only the card backgrounds are reset. Setting receiver to this routes results
     * to receivedResponseForRequest or errorForRequest.
     */
    public final void requestData() {

        // Request balances
        if (SessionState.getCommunicator().getModel().isPermissionFinancialStatus()) {

            // Asks for page 0 with the same 32 that BalanceAdapter uses, both as this argument and
            // as the divisor when it computes the page for a missing slot.
            WebserviceOperation operation =
                    SessionState.getCommunicator().createGetBalancesOperation(
                            "currency",
                            32,
                            0);
            operation.receiver = this;
            ViewUtils.submitOperation(operation);
        }

        // Request order counts if any payments are permitted
        if (hasAnyPaymentPermission()) {

            WebserviceOperation opCount =
                    SessionState.getCommunicator().createGetOrderCountsOperation(
                            true, true);
            opCount.receiver = this;
            ViewUtils.submitOperation(opCount);
        }

        resetCardBackgrounds();
    }


    /**
     * Each list type is first checked against its own permission. If it is missing, a dialog is
     * shown and nothing starts. Otherwise an Intent is built and started. Every case either
     * assigns displayActivity or returns, so the variable is always assigned before startActivity.
     * Any other ListType, such as DASHBOARD, returns silently.
     */
    public final void openScreen(Context context, ListType paymentScreen) {

        // If the button was clicked for a screen, check permissions and start the screen
        Intent displayActivity;

        switch (paymentScreen) {

            case LIST_ACCOUNT:

                if (!SessionState.getCommunicator().getModel().isPermissionFinancialStatus()) {
                    showMessageDialog(
                            getString(R.string.TbClient_confirmNotAllowed),
                            getString(R.string.TbClient_confirmNotAllowedRecoverySuggestion));
                    return;
                }

                displayActivity = new Intent(context, AccountListListActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the context passed
                // in is not an Activity.
                displayActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                break;

            case LIST_SIGN:

                if (!SessionState.getCommunicator().getModel().isPermissionPaymentsSign()) {
                    showMessageDialog(
                            getString(R.string.TbClient_confirmNotAllowed),
                            getString(R.string.TbClient_confirmNotAllowedRecoverySuggestion));
                    return;
                }

                // The sign, send and transmitted cases all open PaymentListActivity and differ
                // only in the "paymentListMode" extra.
                displayActivity = new Intent(context, PaymentListActivity.class);
                displayActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                displayActivity.putExtra(
                        "paymentListMode",
                        PaymentListActivity.ListMode.SIGN);

                break;


            case LIST_SEND:

                // The send list is gated by the transmit permission, and the transmitted list is
                // gated by the sent permission. updateCardAlphas uses the same pairing.
                if (!SessionState.getCommunicator().getModel().isPermissionPaymentsTransmit()) {
                    showMessageDialog(getString(R.string.TbClient_confirmNotAllowed),
                            getString(R.string.TbClient_confirmNotAllowedRecoverySuggestion));
                    return;
                }

                displayActivity = new Intent(context, PaymentListActivity.class);
                displayActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                displayActivity.putExtra(
                        "paymentListMode",
                        PaymentListActivity.ListMode.SEND);

                break;

            case LIST_TRANSMITTED:

                if (!SessionState.getCommunicator().getModel().isPermissionPaymentsSent()) {
                    showMessageDialog(getString(R.string.TbClient_confirmNotAllowed),
                            getString(R.string.TbClient_confirmNotAllowedRecoverySuggestion));
                    return;
                }

                displayActivity = new Intent(context, PaymentListActivity.class);
                displayActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                displayActivity.putExtra(
                        "paymentListMode",
                        PaymentListActivity.ListMode.TRANSMITTED);

                break;

            case LIST_VEU:

                if (!SessionState.getCommunicator().getModel().isPermissionPaymentsSignatureFiles()) {
                    showMessageDialog(getString(R.string.TbClient_confirmNotAllowed),
                            getString(R.string.TbClient_confirmNotAllowedRecoverySuggestion));
                    return;
                }

                // The VEU card opens BankParameterListActivity, not PaymentListActivity, and adds
                // no mode extra.
                displayActivity = new Intent(context, BankParameterListActivity.class);
                displayActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                break;

            default:

                return;
        }

        context.startActivity(displayActivity);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Returning true marks the item as selected. The drawer is closed after navigation starts.
        AppUtils.navigateToItem(id, DashboardActivity.this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }


    @Override
    public void errorForRequest(final WebserviceOperation webServiceOperation, final String title, final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The network error view is shown only when a balances request fails and the model
                // has no balance at index 0. If an earlier page already loaded, the cards stay in
                // place.
                if (webServiceOperation.getType() == WebserviceOperation.Type.GET_BALANCES
                        && SessionState
                        .getCommunicator()
                        .getModel()
                        .getBalance(0) == null) {
                    if (!isDestroyed()) {
                        // The runnable already runs on the UI thread here, so this nested post
                        // executes immediately.
                        runOnUiThread(new ShowNetworkErrorRunnable(DashboardActivity.this));
                    }
                }

                if (webServiceOperation.getType() == WebserviceOperation.Type.GET_ORDER_COUNTS) {
                    resetCardBackgrounds();
                }

                // A title containing both "HTTP" and "40", such as "HTTP 404" or "HTTP 401", ends
                // the runnable here. No dialog is shown, and the background reset below is skipped
                // as well.
                if (title.contains("HTTP")) {
                    if (title.contains("40")) {
                        return;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DashboardActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                // Retry calls resume and showBalanceList; it submits no new operation itself.
                // Cancel calls pause again.
                builder.setPositiveButton(
                        R.string.Button_Retry,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SessionState
                                        .getCommunicator()
                                        .getClient()
                                        .resume();
                                showBalanceList();
                            }
                        });
                builder.setNegativeButton(
                        R.string.Button_Cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SessionState
                                        .getCommunicator()
                                        .getClient()
                                        .pause();
                            }
                        });
                builder.setCancelable(false);

                // A destroyed activity gets no dialog. Otherwise the previous dialog is dismissed
                // first, so the field holds only the one now showing.
                if (!isDestroyed()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    dialog = builder.create();
                    dialog.show();
                    // The title is styled after show, once the dialog's views exist.
                    ThemeColors.styleAlertDialogTitle(dialog);
                }

                resetCardBackgrounds();

            }
        });

        runOnUiThread(new StopRefreshRunnable(DashboardActivity.this));
        // The client is paused on every error, even when the HTTP check below skips the dialog.
        // Only the Retry button calls resume again.
        SessionState
                .getCommunicator()
                .getClient()
                .pause();
    }


    @Override
    public void onBackPressed() {

        // The card backgrounds are reset before the drawer check, so they are restored on both
        // paths.
        resetCardBackgrounds();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            // super.onBackPressed is never called. The activity is not finished by the default
            // back behavior; with the drawer closed, back is handled only by quitOnDoubleTap.
            QuitAppActivity.quitOnDoubleTap(this);
        }
    }


    @Override
    public void onPause() {

        // Dismissing before super.onPause keeps the dialog from outliving the paused window.
        // Clearing the field stops errorForRequest from dismissing a stale dialog later.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        super.onPause();
    }


    /**
     * Sets the alpha directly on views, so callers must be on the UI thread; onResume, reloadData
     * and the posted runnables all are. Each area is dimmed to 0.5 when its permission is missing
     * and is fully opaque otherwise.
     */
    public final void updateCardAlphas() {

        if (balanceAdapter != null) {
            runOnUiThread(new ActivityUpdateRunnableAlt(DashboardActivity.this));
        }

        if (!SessionState.getCommunicator().getModel().isPermissionFinancialStatus()) {
            allAccountsText.setAlpha(0.5f);
        } else {
            allAccountsText.setAlpha(1f);
        }

        // The permission-to-card pairs are: sign to card_content_sign, transmit to
        // card_content_transmit, sent to card_content_sent, and signature files to
        // card_content_veu.
        ConstraintLayout cardContent =
                findViewById(R.id.card_content_sign);

        if (!SessionState.getCommunicator().getModel().isPermissionPaymentsSign()) {
            cardContent.setAlpha(0.5f);
        } else {
            cardContent.setAlpha(1f);
        }

        cardContent = findViewById(R.id.card_content_transmit);

        if (!SessionState.getCommunicator().getModel().isPermissionPaymentsTransmit()) {
            cardContent.setAlpha(0.5f);
        } else {
            cardContent.setAlpha(1f);
        }

        cardContent = findViewById(R.id.card_content_sent);

        if (!SessionState.getCommunicator().getModel().isPermissionPaymentsSent()) {
            cardContent.setAlpha(0.5f);
        } else {
            cardContent.setAlpha(1f);
        }

        cardContent = findViewById(R.id.card_content_veu);

        if (!SessionState.getCommunicator().getModel().isPermissionPaymentsSignatureFiles()) {
            cardContent.setAlpha(0.5f);
        } else {
            cardContent.setAlpha(1f);
        }

    }


    /**
     * True when at least one of the four payment permissions is set. requestData uses it to decide
     * whether to request order counts.
     */
    public final boolean hasAnyPaymentPermission() {

        return SessionState.getCommunicator().getModel().isPermissionPaymentsSent()
                || SessionState.getCommunicator().getModel().isPermissionPaymentsSign()
                || SessionState.getCommunicator().getModel().isPermissionPaymentsSignatureFiles()
                || SessionState.getCommunicator().getModel().isPermissionPaymentsTransmit();
    }


    /**
     * Keeps no copy of the balances. Every bind and every count reads the shared session model, so
     * notifyDataSetChanged is enough to reflect new model data.
     */
    public class BalanceAdapter extends RecyclerView.Adapter {
        /**
         * Together with BalanceViewHolder.adapter, this lets code that holds only a view holder,
         * such as AccountListClickListener, reach the adapter and then the activity.
         */
        public final DashboardActivity activity = DashboardActivity.this;

        public class BalanceViewHolder extends RecyclerView.ViewHolder {
            public final BalanceAdapter adapter = BalanceAdapter.this;
            public BalanceViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = getBaseContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the appropriate layout
            View view = inflater.inflate(R.layout.list_item_dashboard_balance, parent, false);

            return new BalanceViewHolder(view);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            // The cast holds because onCreateViewHolder creates only BalanceViewHolder instances.
            BalanceViewHolder holder = (BalanceViewHolder) viewHolder;

            // Without the financial-status permission, the card is dimmed, given its click
            // listener and left. No balance is looked up, no page is requested and no width is
            // set.
            if (!SessionState.getCommunicator().getModel().isPermissionFinancialStatus()) {

                RelativeLayout rl = holder.itemView.findViewById(R.id.relativeLayout_balance);
                rl.setAlpha(0.5f);

                View.OnClickListener listener = new AccountListClickListener(holder);
                holder.itemView.setOnClickListener(listener);

                return;

            } else {
                RelativeLayout rl = holder.itemView.findViewById(R.id.relativeLayout_balance);
                rl.setAlpha(1f);
            }

            // Lookup the balance for this position
            final TbBalance thisBalance = (TbBalance) SessionState
                    .getCommunicator()
                    .getModel()
                    .getBalance(position);


            // Check if a balance object exists for this position
            if (thisBalance == null) {

                // With exactly one balance, a slot without a balance is hidden with INVISIBLE,
                // which keeps its space, and is made unclickable. In every other count, such as
                // zero balances with two slots, it is shown gray with its content hidden.
                if (SessionState
                        .getCommunicator()
                        .getModel()
                        .getNumberOfBalances() == 1) {

                    holder.itemView.findViewById(R.id.cardView_outer).setVisibility(View.INVISIBLE);
                    holder.itemView.findViewById(R.id.cardView_outer).setClickable(false);
                } else {
                    holder.itemView.findViewById(R.id.cardView_balance)
                            .setBackgroundColor(getColor(R.color.colorLightGray));
                }
                holder.itemView.findViewById(R.id.card_content_balance).setVisibility(View.INVISIBLE);


            } else {

                TextView accountType =
                        holder.itemView.findViewById(R.id.textViewHeadlineBalance);
                String currency = thisBalance.getCurrency();
                String headline = currency + "-" + getString(R.string.Dashboard_Balance_Accounts);
                accountType.setText(headline);

                // Set a different color if the balance is negative
                if (thisBalance.isNegative()) {
                    TextView balance = holder.itemView.findViewById(R.id.aggregateBalanceAmountTextView);
                    balance.setTextColor(ThemeColors.errorColor);
                } else {
                    TextView balance = holder.itemView.findViewById(R.id.aggregateBalanceAmountTextView);
                    balance.setTextColor(ThemeColors.successColor);
                }
                TextView balance =
                        holder.itemView.findViewById(R.id.aggregateBalanceAmountTextView);
                balance.setText(thisBalance.getLocalizedAmount());

                holder.itemView.findViewById(R.id.cardView_balance)
                        .setBackgroundColor(getColor(R.color.colorBackgroundWhite));
                holder.itemView.findViewById(R.id.card_content_balance).setVisibility(View.VISIBLE);
            }


            // A missing balance is fetched by its page only when the model reports at least one
            // balance and the slot lies within that count. With zero balances, and for the
            // placeholder slot beside a single balance, nothing is requested.
            if (SessionState
                    .getCommunicator()
                    .getModel()
                    .getNumberOfBalances() == 0) {

                TbLog.logInfo("No accounts with balances are available for us.");

            } else {

                if (thisBalance == null && position < SessionState
                        .getCommunicator()
                        .getModel()
                        .getNumberOfBalances()) {

                    // Integer division maps the slot to a page of 32. For example, position 70
                    // gives page 2, and positions 0 to 31 give page 0.
                    int page = position
                            / 32;

                    WebserviceOperation operation =
                            SessionState
                                    .getCommunicator()
                                    .createGetBalancesOperation(
                                            "currency",
                                            32,
                                            page);

                    // Ask our operation to report errors/responses to us.
                    operation.receiver = DashboardActivity.this;

                    // Start the operation
                    ViewUtils.submitOperation(operation);
                }
            }

            // Each balance card is given the sign card's measured width, so the balance cards line
            // up with the payment cards.
            int cardWidth = signCard.getMeasuredWidth();
            View cardView = holder.itemView.findViewById(R.id.cardView_outer);
            cardView.getLayoutParams().width = cardWidth;

            final View.OnClickListener listener =
                    new AccountListClickListener(holder);

            // Every bound slot with the permission, including gray and hidden ones, gets a fresh
            // AccountListClickListener.
            holder.itemView.setOnClickListener(listener);
        }


        /**
         * At least two cards are always shown. Without the permission the count is 2; with 0 or 1
         * balances it is 2; with 5 balances it is 5.
         */
        @Override
        public int getItemCount() {

            if (!SessionState.getCommunicator().getModel().isPermissionFinancialStatus()) {
                return 2;
            } else {
                int numBalances = SessionState
                        .getCommunicator()
                        .getModel()
                        .getNumberOfBalances();

                // Fewer than two balances still show two cards
                if (numBalances == 0) {
                    return 2;
                } else if (numBalances == 1) {
                    return 2;
                }
                else {
                    return numBalances;
                }
            }
        }
    }


    /**
     * Callable from the HTTP thread: it returns at once for a destroyed activity, and otherwise
     * posts the swap that hides the network error text and shows the balance list.
     */
    public final void showBalanceList() {

        if (isDestroyed()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.network_textView).setVisibility(View.INVISIBLE);
                balanceList.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Posts the reset of the four payment cards to a white inner background and visible content.
     * It is a no-op once the activity is destroyed, so it can be called from response and error
     * handlers on any thread.
     */
    public final void resetCardBackgrounds() {

        if (isDestroyed()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                findViewById(R.id.cardView_inner_sent)
                        .setBackgroundColor(getColor(R.color.colorBackgroundWhite));
                findViewById(R.id.cardView_inner_sign)
                        .setBackgroundColor(getColor(R.color.colorBackgroundWhite));
                findViewById(R.id.cardView_inner_transmit)
                        .setBackgroundColor(getColor(R.color.colorBackgroundWhite));
                findViewById(R.id.cardView_inner_veu)
                        .setBackgroundColor(getColor(R.color.colorBackgroundWhite));

                findViewById(R.id.card_content_sent).setVisibility(View.VISIBLE);
                findViewById(R.id.card_content_sign).setVisibility(View.VISIBLE);
                findViewById(R.id.card_content_transmit).setVisibility(View.VISIBLE);
                findViewById(R.id.card_content_veu).setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * The balance list is shown right away, before the new requests answer; a later failure brings
     * the error view back. Because updateCardAlphas touches views directly, this method must be
     * called on the UI thread.
     */
    public final void reloadData() {

        requestData();
        showBalanceList();
        updateCardAlphas();
    }
}
