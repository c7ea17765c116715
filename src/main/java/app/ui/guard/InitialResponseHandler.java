/*
 * Reacts to finished webservice operations for InitialMainActivity. A VERSION reply checks whether
 * the server lists one exact service API identifier. If it does, the handler either starts
 * RegistrationIntentService when Google Play services are usable, or submits a service operation
 * at once with the device model and manufacturer. A GET_SIGNABLE reply reads the model's marked
 * signable and opens a two-level activity stack chosen by its type. It opens the physical-payment
 * screen when nothing is marked. Every request error clears the client's failed requests and opens
 * that same screen.
 */
package app.ui.guard;

import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.pushnotification.RegistrationIntentService;
import com.allevel.tembanking.tlib.TbHcaData;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbOrder;
import com.allevel.tembanking.tlib.TbPubData;
import com.allevel.tembanking.tlib.TbSignable;
import com.allevel.tembanking.tlib.TbSprData;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.main.BankParameterListActivity;
import com.allevel.tembanking.ui.main.MoreMenuActivity;
import com.allevel.tembanking.ui.main.PaymentListActivity;
import com.allevel.tembanking.ui.main.PhysicalPaymentActivity;
import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;
import com.allevel.tembanking.util.InitialMainActivity;

import app.session.SessionState;
import app.util.AppUtils;

import java.util.Arrays;

public class InitialResponseHandler implements TbResponseReceiver {

    /**
     * Used as the Context for every intent and the service start, and as the source of
     * responseReceiver and openPhysicalPayment.
     */
    public final InitialMainActivity activity;

    public InitialResponseHandler(InitialMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void receivedResponseForRequest(WebserviceOperation request) {

        // Only VERSION, SERVICE and GET_SIGNABLE replies are acted on; any other type falls
        // through to the error log at the end.
        if (request.getType() == WebserviceOperation.Type.VERSION) {

            TbLog.logDebug("successful VersionResponse");

            // The array is wrapped in a list so contains compares each entry by string equality.
            // The server must list the identifier exactly, or the handler does nothing beyond a
            // debug log.
            if (Arrays.asList(SessionState.getCommunicator().getModel().getServerVersions()).contains("http://www.allevel.com/ws/api/6/1/Service")) {

                TbLog.logDebug("ServiceRequest is supported by the server.");

                // Only ConnectionResult.SUCCESS counts as available; any other result, such as
                // missing or outdated services, takes the direct path below.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS) {
                    TbLog.logInfo("Google Services available. Proceed with token fetching.");
                    // The log marks this as the token-fetching path; no service operation is
                    // submitted here on this branch.
                    activity.startService(new Intent(activity, RegistrationIntentService.class));
                } else {
                    TbLog.logWarning("Google Services not available. Proceed directly with ServiceRequest.");

                    // On this path the two leading arguments are passed empty, followed by the
                    // device model, the manufacturer and a fixed version string.
                    WebserviceOperation serviceOperation = SessionState.getCommunicator()
                            .createServiceOperation("", "", Build.MODEL, Build.MANUFACTURER, "4.1.12");
                    // The receiver is set before submit so the reply goes to the activity's
                    // receiver from the moment the operation can complete.
                    serviceOperation.receiver = activity.responseReceiver;
                    SessionState.getCommunicator().getClient().submit(serviceOperation);
                }

            } else {
                TbLog.logDebug("ServiceRequest is not supported by the server.");
            }

        } else if (request.getType() == WebserviceOperation.Type.SERVICE) {

            // A successful service reply needs no further action beyond this log.
            TbLog.logDebug("successful ServiceRequest");

        } else if (request.getType() == WebserviceOperation.Type.GET_SIGNABLE) {

            // Both order branches below use this list-card-reader mode; the other signable types
            // do not set it.
            PhysicalPaymentActivity.PaymentMode paymentMode = PhysicalPaymentActivity.PaymentMode.LIST_CARD_READER;

            TbSignable signable = SessionState.getCommunicator().getModel().getMarkedSignable();
            // With no marked signable there is nothing to build a stack for, so the handler opens
            // the physical-payment entry point and returns.
            if (signable == null) {
                activity.openPhysicalPayment(activity);
                return;
            }

            Intent parentIntent;
            Intent childIntent;
            // Each branch picks a parent (the screen Back returns to) and a child (the screen
            // shown first).
            if (signable instanceof TbOrder) {
                TbOrder order = (TbOrder) signable;

                // VEU orders go back to the bank parameter list. Other orders go back to the
                // payment list in SIGN mode, and their child also gets a "Default" card-reader
                // status.
                if (order.isVeu()) {
                    TbLog.logInfo("The payment is from VEU.");

                    childIntent = new Intent(activity, PhysicalPaymentActivity.class);
                    childIntent.putExtra("paymentMode", paymentMode);

                    parentIntent = new Intent(activity, BankParameterListActivity.class);
                } else {
                    TbLog.logInfo("The payment is from the sign list.");

                    childIntent = new Intent(activity, PhysicalPaymentActivity.class);
                    childIntent.putExtra("paymentMode", paymentMode);
                    childIntent.putExtra("CardReaderPaymentStatus", "Default");

                    parentIntent = new Intent(activity, PaymentListActivity.class);
                    parentIntent.putExtra("paymentListMode", PaymentListActivity.ListMode.SIGN);
                }
            } else if (signable instanceof TbPubData) {

                // The three data types share the same parent and child activities and differ only
                // in the SignableType extra.
                parentIntent = new Intent(activity, MoreMenuActivity.class);
                childIntent = new Intent(activity, ReplaceDeviceSuspendSubscriberActivity.class);
                childIntent.putExtra("signable", ReplaceDeviceSuspendSubscriberActivity.SignableType.REPLACE_DEVICE);

            } else if (signable instanceof TbSprData) {

                parentIntent = new Intent(activity, MoreMenuActivity.class);
                childIntent = new Intent(activity, ReplaceDeviceSuspendSubscriberActivity.class);
                childIntent.putExtra("signable", ReplaceDeviceSuspendSubscriberActivity.SignableType.SUSPEND_SUBSCRIBER);

            } else if (signable instanceof TbHcaData) {

                parentIntent = new Intent(activity, MoreMenuActivity.class);
                childIntent = new Intent(activity, ReplaceDeviceSuspendSubscriberActivity.class);
                childIntent.putExtra("signable", ReplaceDeviceSuspendSubscriberActivity.SignableType.RENEW_SUBSCRIBER_KEYS);

            } else {
                // For an unrecognised signable type no intents exist, so the handler restores the
                // app state and returns before building a stack.
                TbLog.logError("unhandled signable");
                AppUtils.restoreAppState(activity);
                return;
            }

            // The parent is added before the child, so the child is on top and Back leads to the
            // parent.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
            stackBuilder.addNextIntent(parentIntent);
            stackBuilder.addNextIntent(childIntent);
            stackBuilder.startActivities();

        } else {
            TbLog.logError("Unhandled response for " + request);
        }

    }

    @Override
    public void errorForRequest(WebserviceOperation request, String error, String description) {
        // The error and description are not read; every failure takes this same path.
        SessionState.getCommunicator().getClient().clearFailed();

        activity.openPhysicalPayment(activity);
    }

}
