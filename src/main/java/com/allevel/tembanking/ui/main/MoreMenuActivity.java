/*
 * Builds the "more" menu screen: a navigation drawer plus a ListView whose rows come from a fixed
 * list of 18 labels. The row's position alone decides how it is drawn and what a tap does. Most
 * taps open another screen. The replace-device, suspend-subscriber and renew-keys rows instead
 * store a code in pendingAction, show that row's progress bar and send a signable request. The
 * request's reply comes back to receivedResponseForRequest or errorForRequest, which uses
 * pendingAction to open the matching signing screen or show an alert. Any error dialog is kept in
 * alertDialog so that onPause can dismiss it.
 */
package com.allevel.tembanking.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.ViewUtils;
import app.payment.signing.HideViewsRunnable;
import app.payment.signing.MoreMenuCancelListener;
import app.payment.signing.NewsClickListener;
import app.payment.signing.ShowDialogRunnable;
import app.payment.signing.WalkthroughClickListener;
import app.session.SessionState;
import app.ui.LoggedInActivity;
import app.ui.guard.ListType;
import app.ui.guard.ThemeColors;
import app.util.AppUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbHcaData;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbPubData;
import com.allevel.tembanking.tlib.TbSprData;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.QuitAppActivity;
import com.allevel.tembanking.ui.menu.AutoLogoutActivity;
import com.allevel.tembanking.ui.menu.ChangePasswordActivity;
import com.allevel.tembanking.ui.menu.LicenseActivity;
import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;
import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity.SignableType;
import com.allevel.tembanking.ui.menu.ResetAppActivity;
import com.allevel.tembanking.ui.menu.SupportActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the drawer's item listener and as the receiver of the web service operation sent by
 * requestSignable.
 */
public class MoreMenuActivity
        extends LoggedInActivity
        implements NavigationView.OnNavigationItemSelectedListener, TbResponseReceiver {
    /**
     * Filled once in onCreate. A row's index here is its list position, and getItemViewType,
     * getView and onItemClick all rely on that position, so reordering or inserting labels means
     * changing all three.
     */
    public ArrayList<String> menuItems = new ArrayList<>();
    public AlertDialog alertDialog;
    public ListView menuListView;
    /**
     * Each bar is assigned in getView when row 8, 9 or 10 is built and stays null until then. A
     * tap on that row makes its bar visible.
     */
    public ProgressBar suspendProgress, replaceDeviceProgress, renewProgress;

    /**
     * Holds 1 for replace device, 2 for suspend subscriber or 3 for renew subscriber keys. It is
     * set before requestSignable and read when the response arrives. It is 0 until the first such
     * tap.
     */
    public int pendingAction;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the inherited locked flag is set, setup stops right after the superclass call, so
        // no layout, list or drawer listener exists for this instance.
        if (locked) return;
        setContentView(R.layout.activity_more_menu);
        AppUtils.storeAppState(ListType.MORE_MENU);

        Toolbar toolbar = findViewById(R.id.toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        setSupportActionBar(toolbar);

        // The toggle ties the toolbar's drawer icon to the drawer. syncState makes the icon match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.NavigationDrawer_Open_Android,
                R.string.NavigationDrawer_Close_Android);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        AppUtils.setupNavigationMenu(navigationView, getApplicationContext());

        // Index order matters. Index 0 and the section headers at 2, 5, 7, 11 and 15 are drawn as
        // headers. Index 1 holds a blank label because that row is drawn as the news cards and
        // never reads its text. The other indexes are tappable entries.
        List menulist = Arrays.asList(
                getString(R.string.MoreMenu_SectionHeader_WhatIsNew),
                " ",
                getString(R.string.MoreMenu_SectionHeader_Login),
                getString(R.string.MoreMenu_Entry_ChangeAppPwd),
                getString(R.string.MoreMenu_Entry_AutoLogout),
                getString(R.string.MoreMenu_SectionHeader_Sign),
                getString(R.string.MoreMenu_Entry_ChangeSignPwd),
                getString(R.string.MoreMenu_SectionHeader_BankCommunication),
                getString(R.string.MoreMenu_Entry_ReplaceDevice),
                getString(R.string.MoreMenu_Entry_SuspendSubscriber),
                getString(R.string.MoreMenu_Entry_RenewSubscriberKeys),
                getString(R.string.MoreMenu_SectionHeader_Information),
                getString(R.string.MoreMenu_Entry_LicenseAggreement),
                getString(R.string.MoreMenu_Entry_PrivacyPolicy),
                getString(R.string.MoreMenu_Entry_LegalNotice),
                getString(R.string.MoreMenu_SectionHeader_Support),
                getString(R.string.MoreMenu_Entry_Support),
                getString(R.string.MoreMenu_Entry_ResetApp)
        );
        menuItems.addAll(menulist);

        findViewById(R.id.app_bar).setBackgroundColor(ThemeColors.primaryColor);
        toolbar.setBackgroundColor(ThemeColors.secondaryColor);
        toolbar.setTitleTextColor(ThemeColors.infoColor);
        getWindow().setStatusBarColor(ThemeColors.dividerColor);
        menuListView = findViewById(R.id.moreMenuList);
        // The adapter counts menuItems, which is already filled at this point, so the list shows
        // all 18 rows.
        menuListView.setAdapter(adapter);
        menuListView.setOnItemClickListener(itemClickListener);
        // List dividers are switched off. Separation comes from the "view" element inside the
        // default row layout, whose background getView clears at some positions.
        menuListView.setDivider(null);
        menuListView.setDividerHeight(0);
        menuListView.setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The drawer is closed after the selection is handed to AppUtils. Returning true tells
        // NavigationView the selection was handled.
        AppUtils.navigateToItem(item.getItemId(), this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Every getView branch inflates a fresh row, so convertView is never reused. Because of this,
     * the progress-bar fields always point at the most recently built row for positions 8 to 10.
     */
    public BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are not used. The click listener works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Reports as many view types as rows (18). This stays above the highest type actually
            // returned (2), as the adapter contract requires.
            return getCount();
        }

        @Override
        public int getItemViewType(int pos) {
            // Maps positions to layouts: 2 is a header, 1 is the news cards and 0 is a normal
            // entry. For example, position 7 gives 2 and position 8 gives 0.
            int viewType = 0;
            if (pos == 0) { viewType = 2; }
            else if (pos == 1) { viewType = 1; }
            else if (pos == 2 || pos == 5 || pos == 7 || pos == 11 || pos == 15) {
                viewType = 2; // header entries
            }
            return viewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convView = convertView;

            int type = getItemViewType(position);
            switch (type) {
                case 2: // header
                    convView = ViewUtils.inflate(parent, R.layout.list_item_header_more_menu, parent, false);
                    ((TextView)convView.findViewById(R.id.header_textView)).setText(menuItems.get(position));
                    break;
                case 1: // what's new
                    // The news row has two cards. Each gets its own click listener, built from
                    // this activity and the card it belongs to.
                    convView = ViewUtils.inflate(parent, R.layout.list_item_more_menu_news, parent, false);
                    CardView newsLayout = (CardView) convView.findViewById(R.id.cardView_updateNews_layout);
                    newsLayout.setOnClickListener(
                            new NewsClickListener(MoreMenuActivity.this, newsLayout));
                    CardView walkthroughLayout = (CardView) convView.findViewById(R.id.cardView_walkthrough_layout);
                    walkthroughLayout.setOnClickListener(
                            new WalkthroughClickListener(MoreMenuActivity.this, walkthroughLayout));
                    break;
                default: // others
                    convView = ViewUtils.inflate(parent, R.layout.list_item_more_menu_default, parent, false);

                    // Applies per-position tweaks to default rows. Positions 8, 9 and 10 keep a
                    // reference to their row's progress bar so the click handler can show it
                    // later.
                    switch (position) {
                        case 1: case 2:
                            convView.findViewById(R.id.view).setBackground(null);
                            break;
                        case 8:
                            replaceDeviceProgress = convView.findViewById(R.id.network_progressBar);
                            break;

                        case 9:
                            suspendProgress = convView.findViewById(R.id.network_progressBar);
                            break;

                        case 10:
                            renewProgress = convView.findViewById(R.id.network_progressBar);
                            break;
                        case 11:
                            convView.findViewById(R.id.view).setBackground(null);
                            break;
                    }
                    TextView itemText = (TextView) convView.findViewById(R.id.item_textView);
                    // Position 6 reads "create" while no signature key is stored and its normal
                    // "change" label otherwise. onItemClick checks the same key to choose between
                    // password type 3 and type 2.
                    if (!EncryptedDatabase.existsSignatureKey() && position == 6) {
                        itemText.setText(R.string.MoreMenu_Entry_CreateSignPwd);
                    } else {
                        itemText.setText(menuItems.get(position));
                    }
            }
            return convView;
        }
    };

    /**
     * Dispatches by position only. Taps on the header positions (0, 2, 5, 7, 11, 15) and the news
     * row (1) match no case and do nothing.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent;
            switch (position) {

                case 3: // change app pwd
                    TbLog.logDebug("tapped change app pwd");
                    intent = new Intent(MoreMenuActivity.this, ChangePasswordActivity.class);
                    // changePwdType selects the mode of ChangePasswordActivity. This case passes 1
                    // for the app password, and position 6 passes 3 to create or 2 to change the
                    // signature password.
                    intent.putExtra("changePwdType", 1);
                    startActivity(intent);
                    break;

                case 4: // auto logout
                    TbLog.logDebug("tapped auto logout");
                    intent = new Intent(MoreMenuActivity.this, AutoLogoutActivity.class);
                    startActivity(intent);
                    break;

                case 6: // create/change sign pwd
                    if (! EncryptedDatabase.existsSignatureKey()) {
                        TbLog.logDebug("tapped create signature password");
                        intent = new Intent(MoreMenuActivity.this, ChangePasswordActivity.class);
                        intent.putExtra("changePwdType", 3);
                        startActivity(intent);
                    } else {
                        TbLog.logDebug("tapped change sign pwd");
                        intent = new Intent(MoreMenuActivity.this, ChangePasswordActivity.class);
                        intent.putExtra("changePwdType", 2);
                        startActivity(intent);
                    }
                    break;

                case 8: // replace device
                    TbLog.logDebug("tapped change signature device");
                    // pendingAction must be set before the request goes out, because the response
                    // handler reads it to pick the signable type.
                    pendingAction = 1;
                    requestSignable();
                    // replaceDeviceProgress is only non-null if row 8 has already been built by
                    // getView.
                    replaceDeviceProgress.setVisibility(View.VISIBLE);
                    break;

                case 9: // suspend subcsriber
                    TbLog.logDebug("tapped change suspend subscriber");
                    pendingAction = 2;
                    requestSignable();
                    suspendProgress.setVisibility(View.VISIBLE);
                    break;

                case 10: // renew subscriber keys
                    TbLog.logDebug("tapped renew subscriber keys");
                    pendingAction = 3;
                    requestSignable();
                    renewProgress.setVisibility(View.VISIBLE);
                    break;

                case 12: // license aggreement
                    TbLog.logDebug("tapped show license");
                    intent = new Intent(MoreMenuActivity.this, LicenseActivity.class);
                    // licenseDoc picks which document LicenseActivity shows. Positions 12, 13 and
                    // 14 pass 1, 2 and 3.
                    intent.putExtra("licenseDoc", 1);
                    startActivity(intent);
                    break;

                case 13: // privacy policy
                    TbLog.logDebug("tapped privacy policy");
                    intent = new Intent(MoreMenuActivity.this, LicenseActivity.class);
                    intent.putExtra("licenseDoc", 2);
                    startActivity(intent);
                    break;

                case 14: // legal notice
                    TbLog.logDebug("tapped legal notice");
                    intent = new Intent(MoreMenuActivity.this, LicenseActivity.class);
                    intent.putExtra("licenseDoc", 3);
                    startActivity(intent);
                    break;

                case 16: // support
                    TbLog.logDebug("tapped support");
                    intent = new Intent(MoreMenuActivity.this, SupportActivity.class);
                    startActivity(intent);
                    break;

                case 17: // reset app
                    TbLog.logDebug("tapped reset app");
                    intent = new Intent(MoreMenuActivity.this, ResetAppActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Creates a get-signable operation through the session communicator with arguments 32 and 0.
     * It registers this activity as the receiver and submits it, so the reply arrives in
     * receivedResponseForRequest or errorForRequest. The method returns at once.
     */
    public final void requestSignable() {
        WebserviceOperation operation = SessionState.getCommunicator().
                createGetSignableOperation(32, 0);
        operation.receiver = this;
        ViewUtils.submitOperation(operation);
    }

    @Override
    public void errorForRequest(WebserviceOperation operation, final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                        MoreMenuActivity.this, R.style.AppCompatAlertDialogStyle);
                alertBuilder.setTitle(title);
                alertBuilder.setMessage(message);
                alertBuilder.setPositiveButton(R.string.Button_Retry,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SessionState.getCommunicator().getClient().retryFailed();
                            }
                        });
                alertBuilder.setNegativeButton(R.string.Button_Cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                SessionState.getCommunicator().getClient().clearFailed();
                            }
                        });
                // Kept in alertDialog so onPause can dismiss it. The button colors are set after
                // show() because AlertDialog.getButton returns null until the dialog has been
                // created.
                alertDialog = alertBuilder.create();
                alertDialog.show();
                ThemeColors.styleAlertDialogTitle(alertDialog);
                alertDialog.getButton(
                        DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.colorDialogPositiveColor));
                alertDialog.getButton(
                        DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.colorPrimaryBlack));
            }
        });
        // Posted after the dialog runnable, so when called off the UI thread the two run in that
        // order.
        runOnUiThread(new HideViewsRunnable(this));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            QuitAppActivity.quitOnDoubleTap(this);
        }
    }

    @Override
    public void onPause() {
        // Dismisses the error dialog before the activity pauses and clears the field so a later
        // pause does not dismiss it again.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        super.onPause();
    }

    @Override
    public void receivedResponseForRequest(WebserviceOperation operation) {
        // got signables
        if (operation.getType().equals(WebserviceOperation.Type.GET_SIGNABLE)) {
            TbPubData pubData = SessionState.getCommunicator().getModel().getMarkedPubData();
            TbSprData sprData = SessionState.getCommunicator().getModel().getMarkedSprData();
            TbHcaData hcaData = SessionState.getCommunicator().getModel().getMarkedHcaData();
            Intent intent = new Intent(MoreMenuActivity.this, ReplaceDeviceSuspendSubscriberActivity.class);

            // Each branch checks both the action code and its own data object. For example,
            // pendingAction 2 with sprData null falls through to the else branch and shows the "no
            // subscriber available" alert.
            if (pendingAction == 1 && pubData != null) {
                intent.putExtra("signable", SignableType.REPLACE_DEVICE);
                startActivity(intent);

            } else if (pendingAction == 2 && sprData != null) {
                intent.putExtra("signable", SignableType.SUSPEND_SUBSCRIBER);
                startActivity(intent);

            } else if (pendingAction == 3 && hcaData != null) {
                intent.putExtra("signable", SignableType.RENEW_SUBSCRIBER_KEYS);
                startActivity(intent);

            } else {
                // The alert is only built here. It is shown through ShowDialogRunnable on the UI
                // thread, and it is not stored in alertDialog, so onPause does not dismiss it.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                        MoreMenuActivity.this, R.style.AppCompatAlertDialogStyle);
                if (pendingAction == 1) {
                    alertBuilder.setTitle(R.string.ReplaceDeviceSuspendSubscriber_NoDeviceAvailableTitle);
                    alertBuilder.setMessage(R.string.ReplaceDeviceSuspendSubscriber_NoDeviceAvailableMessage);
                    alertBuilder.setPositiveButton(R.string.Button_OK, MoreMenuCancelListener.INSTANCE);
                } else if (pendingAction == 2) {
                    alertBuilder.setTitle(R.string.ReplaceDeviceSuspendSubscriber_NoSubscriberAvailableTitle);
                    alertBuilder.setMessage(R.string.ReplaceDeviceSuspendSubscriber_NoSubscriberAvailableMessage);
                    alertBuilder.setPositiveButton(R.string.Button_OK, MoreMenuCancelListener.INSTANCE);
                } else if (pendingAction == 3) {
                    alertBuilder.setTitle(R.string.SignableAlerts_TitleRenewSubscriberKeys);
                    alertBuilder.setMessage(R.string.ReplaceDeviceSuspendSubscriber_NoSubscriberKeysAvailableMessage);
                    alertBuilder.setPositiveButton(R.string.Button_OK, MoreMenuCancelListener.INSTANCE);
                }
                runOnUiThread(new ShowDialogRunnable(MoreMenuActivity.this, alertBuilder));
            }
            // Runs on both the success and the alert paths of a GET_SIGNABLE response.
            runOnUiThread(new HideViewsRunnable(this));
        }
    }
}
