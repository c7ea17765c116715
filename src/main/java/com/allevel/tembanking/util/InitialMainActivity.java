/*
 * Routing screen shown after login that decides where the app goes next. It starts the idle-timer
 * screen, sends a service request on first launch, and compares the installed version code with
 * the stored one. A newer version leads to UpdatedAppActivity, and an unsupported version leads to
 * UpdateVersionActivity. Otherwise a notification type saved in shared preferences is consumed and
 * mapped to a payment list, a confirmation screen or a get-signable request. All requests report
 * to one InitialResponseHandler, and with compatibility version 2 or higher a version request is
 * scheduled after 10 seconds.
 */
package com.allevel.tembanking.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.session.SessionState;
import app.ui.LoggedInActivity;
import app.ui.guard.InitialResponseHandler;
import app.ui.guard.ThemeColors;
import app.ui.guard.VersionRequestTask;
import app.util.AppUtils;

import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.pushnotification.TbFirebaseMessagingService;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.main.PaymentListActivity;
import com.allevel.tembanking.ui.main.PhysicalPaymentActivity;
import com.allevel.tembanking.ui.main.UpdateVersionActivity;
import com.allevel.tembanking.ui.main.UpdatedAppActivity;
import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class InitialMainActivity extends LoggedInActivity {

    /**
     * Built in onCreate before any request is sent; both request helpers attach it, so calling
     * them earlier would submit an operation with a null receiver.
     */
    public TbResponseReceiver responseReceiver;
    /**
     * Keeps the newer-version branch from sending a second service request when a first launch and
     * an upgrade happen in the same onCreate.
     */
    public boolean serviceRequested = false;

    /**
     * Static, so it outlives any one instance, and each later qualifying onCreate shuts down the
     * one left by the previous.
     */
    public static ScheduledExecutorService scheduler;

    public ProgressBar progressBar;
    public TextView hintTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Be anal and don`t let the activity run if it is locked.
        if (locked) {
            // A locked instance returns before setting a layout or sending any request.
            return;
        }

        setContentView(R.layout.activity_initial_main);

        // Starts the idle timer that forces a logout after a given time (see TimerApplication).
        Intent timerIntent = new Intent(this, TimerApplication.class);
        // TimerApplication finishes any instance started while one already exists, so repeated
        // starts here run a single logout timer.
        startActivity(timerIntent);



        responseReceiver = new InitialResponseHandler(this);

        boolean initalViewSeen = false;
        // Any exception while reading counts as not seen, which leads to a service request being
        // sent.
        try {
            initalViewSeen = TbPreferences.booleanForKey("initalViewSeenKey");
        } catch (Exception e) {
            initalViewSeen = false;
        }

        if (initalViewSeen == false) {
            performServiceRequest();

            // The flag is stored right after submitting rather than on a response, so a request
            // that fails is not sent again by this branch on the next launch.
            TbPreferences.setBoolean(true, "initalViewSeenKey");
            serviceRequested = true;
        }

        // -1 marks a version code that could not be read and switches off the upgrade check below.
        int currentVersionCode = -1;
        try {
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            TbLog.logError("Current version code could not be fetched");
        }

        // Store the new Version
        int oldVersionCode = (int)TbPreferences.integerForKey("versionCode");
        // Written before the comparison, so the next launch compares against this run's code; a
        // failed read stores -1.
        TbPreferences.setInteger(currentVersionCode, "versionCode");

        boolean newerVersion = false;
        // Example: stored 41 and installed 42 gives newerVersion true; equal codes, or either
        // being -1, gives false.
        if (currentVersionCode != -1 && oldVersionCode != -1) {
            if (currentVersionCode > oldVersionCode) {
                newerVersion = true;
            }
        }

        if (newerVersion) {
            if (serviceRequested == false) {
                performServiceRequest();
            }

            // The upgrade path skips the supported-version check and any saved notification.
            SessionState.getCommunicator().getModel().setMobileVersionsForNewlyPairedApp();

            Intent updatedAppIntent = new Intent(this, UpdatedAppActivity.class);
            startActivity(updatedAppIntent);
        } else {

            boolean supportedVersion = false;
            try {
                SessionState.getCommunicator().getModel().getSupportedMobileAppVersions();

                String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // If the version name cannot be read, supportedVersion stays false and the update
                // screen is shown.
                supportedVersion = SessionState.getCommunicator().getModel().isMobileVersionSupported(currentVersion);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                TbLog.logError("Current version number could not be fetched");
            }

            if (supportedVersion) {

                // The preference file and its key share the name; the file is cleared before
                // dispatching, so each saved type is handled once.
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("NotificationType", Context.MODE_PRIVATE);
                if (sharedPreferences.contains("NotificationType")) {
                    String type = sharedPreferences.getString("NotificationType", "");
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.clear();
                    editor.apply();
                    // TRANSMITTED is changed only by the first two cases, so the remaining
                    // list-opening paths open the list in this mode.
                    PaymentListActivity.ListMode mode = PaymentListActivity.ListMode.TRANSMITTED; // Default list mode


                    Intent intent;
                    // Cases that open PaymentListActivity first check for MOBILE_SIGNATURE mode;
                    // in that mode the first case fetches signables instead, while the others only
                    // log.
                    switch (type) {
                        // Payment was spent on the server.
                        case "HLQSXESO":
                            TbLog.logInfo("A payment was spent on the server.");
                            mode = PaymentListActivity.ListMode.SIGN;

                            if (SessionState.getCommunicator().getModel().getAppMode() == Tembanking.AppMode.MOBILE_SIGNATURE) {
                                TbLog.logInfo("Informal character. AppMode includes not a PaymentList");

                                performGetSignableRequest();
                            } else {
                                intent = new Intent(this, PaymentListActivity.class);
                                // NEW_TASK lets the list start as its own task, as for every
                                // screen launched by this switch.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("paymentListMode", mode);
                                startActivity(intent);
                            }

                            break;

                        // Payment process could not be completed.
                        case "BKAFDFCH":
                            TbLog.logInfo("An error has occurred during payment transmission.");
                            mode = PaymentListActivity.ListMode.SEND;

                            intent = new Intent(this, PaymentListActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("paymentListMode", mode);
                            startActivity(intent);
                            break;

                        case "KWOGJEKS":
                            TbLog.logInfo("User is asked to confirm HCS.");

                            intent = new Intent(this, ReplaceDeviceSuspendSubscriberActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The three confirmation cases differ only in this extra, which tells
                            // ReplaceDeviceSuspendSubscriberActivity what to confirm.
                            intent.putExtra("signable", ReplaceDeviceSuspendSubscriberActivity.SignableType.RENEW_SUBSCRIBER_KEYS);

                            startActivity(intent);
                            break;

                        case "LHKFTXAV":
                            TbLog.logInfo("A payment failed and the payment list tab item is available.");

                            if (SessionState.getCommunicator().getModel().getAppMode() == Tembanking.AppMode.MOBILE_SIGNATURE) {
                                TbLog.logInfo("Informal character. AppMode includes not a PaymentList");
                            } else {
                                intent = new Intent(this, PaymentListActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("paymentListMode", mode);
                                startActivity(intent);
                            }

                            break;

                        case "ZWOLXBVQ":
                            TbLog.logInfo("A payment payment is available for signing.");

                            // No AppMode check here.
                            performGetSignableRequest();
                            break;

                        case "SNMPUERV":
                            TbLog.logInfo("User is asked to confirm EBICS host suspension.");

                            intent = new Intent(this, ReplaceDeviceSuspendSubscriberActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("signable", ReplaceDeviceSuspendSubscriberActivity.SignableType.SUSPEND_SUBSCRIBER);

                            startActivity(intent);
                            break;

                        case "PENUHGXB":
                            TbLog.logInfo("User is asked to confirm PUB.");

                            intent = new Intent(this, ReplaceDeviceSuspendSubscriberActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("signable", ReplaceDeviceSuspendSubscriberActivity.SignableType.REPLACE_DEVICE);


                            startActivity(intent);
                            break;
                        default:
                            // Unknown types are logged and then handled like the list-opening
                            // cases, with the default mode.
                            TbLog.logWarning("Unhandled notification type: " + type);

                            if (SessionState.getCommunicator().getModel().getAppMode() == Tembanking.AppMode.MOBILE_SIGNATURE) {
                                TbLog.logInfo("Informal character. AppMode includes not a PaymentList");
                            } else {
                                intent = new Intent(this, PaymentListActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("paymentListMode", mode);
                                startActivity(intent);
                            }

                            break;
                    }
                } else {
                    // With no saved notification, the server is asked for signable items.
                    performGetSignableRequest();
                }


            } else {
                Intent updatedAppIntent = new Intent(this, UpdateVersionActivity.class);
                startActivity(updatedAppIntent);
            }
        }

        ComponentName messagingService = new ComponentName(this, TbFirebaseMessagingService.class);
        PackageManager packageManager = getPackageManager();

        // Runs on every unlocked onCreate whatever the routing above chose; DONT_KILL_APP keeps
        // the process alive while the setting changes.
        packageManager.setComponentEnabledSetting(messagingService, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        progressBar = findViewById(R.id.initial_main_network_progressBar);
        // SRC_ATOP draws a fixed opaque color over the spinner's visible pixels.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF808080, android.graphics.PorterDuff.Mode.SRC_ATOP);

        hintTextView = findViewById(R.id.initial_main_network_hint_textView);

        // Both start hidden; after 1000 ms the posted runnable shows only the progress bar, and
        // the hint stays invisible.
        progressBar.setVisibility(View.INVISIBLE);
        hintTextView.setVisibility(View.INVISIBLE);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                hintTextView.setVisibility(View.INVISIBLE);
            }
        }, 1000);

        ThemeColors.resetColors();

        Integer compatibilityAppVersion = SessionState.getCommunicator().getModel().getCompatibilityAppVersion();

        if (compatibilityAppVersion >= 2) {
            // The static scheduler is replaced on each qualifying onCreate (the one it replaces is
            // shut down) and runs the version request once, after 10 seconds.
            if (scheduler != null) {
                // shutdownNow cancels the version request still pending from an earlier instance.
                scheduler.shutdownNow();
            }
            scheduler = Executors.newSingleThreadScheduledExecutor();

            TbLog.logDebug("Schedule a VersionRequest in 10 seconds.");
            VersionRequestTask versionTask = new VersionRequestTask(this);
            // Runs once after 10 seconds; no repeat is scheduled.
            scheduler.schedule(versionTask, 10, TimeUnit.SECONDS);
        }

    }

    /**
     * With compatibility version 2 or higher the saved app state is restored; otherwise
     * PhysicalPaymentActivity is started from the given context.
     */
    public final void openPhysicalPayment(Context context) {
        Integer compatibilityAppVersion = SessionState.getCommunicator().getModel().getCompatibilityAppVersion();

        if (compatibilityAppVersion >= 2) {
            AppUtils.restoreAppState(context);
        } else {
            Intent intent = new Intent(context, PhysicalPaymentActivity.class);
            context.startActivity(intent);
        }
    }

    public final void performServiceRequest() {
        TbLog.logDebug("Performing service request.");

        // The first two arguments are empty, and the device model and manufacturer come from
        // Build.
        WebserviceOperation operation = SessionState.getCommunicator().createServiceOperation("", "", Build.MODEL, Build.MANUFACTURER, "4.1.12");
        operation.receiver = responseReceiver;
        ViewUtils.submitOperation(operation);
    }

    public final void performGetSignableRequest() {

        // The result goes to responseReceiver like the service request; both helpers submit
        // through ViewUtils.submitOperation.
        WebserviceOperation operation = SessionState.getCommunicator().createGetSignableOperation(32, 0);
        operation.receiver = responseReceiver;
        ViewUtils.submitOperation(operation);
    }

}
