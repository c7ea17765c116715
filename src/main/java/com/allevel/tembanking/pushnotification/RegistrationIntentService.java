/*
 * Reads the Firebase token stored under "firebase" in the "_" preferences and submits a service
 * operation through the current session's client. The operation carries the token, a token type,
 * the device model and manufacturer, and an app version. With no token, empty strings are sent for
 * both token and type. A single static receiver handles every such request: it logs the outcome
 * and, on error, clears the client's failed requests. If no session exists, nothing is sent.
 */
package com.allevel.tembanking.pushnotification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.session.SessionState;

import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TembankingComm;
import com.allevel.tembanking.tlib.WebserviceOperation;

/**
 * Sends the Firebase token to the server in a ServiceRequest; TbFirebaseMessagingService.onNewToken
 * starts it after storing a new token.
 */
public class RegistrationIntentService extends IntentService {

  /**
   * A single static instance is shared by every request this service submits. It checks the
   * operation type because only SERVICE responses are expected here.
   */
  public static TbResponseReceiver receiver = new TbResponseReceiver() {
    @Override
    public void errorForRequest(WebserviceOperation request, String status, String errorMessage) {
      final WebserviceOperation.Type type = request.getType();

      if (type == WebserviceOperation.Type.SERVICE) {
        TbLog.logInfo("Second attempt for ServiceRequest failed.");
      } else {
        TbLog.logError("Unhandled response for request " + request);
      }
      // Every error, whatever the operation type, clears the client's failed requests, if the
      // session has not ended meanwhile.
      final TembankingComm tembanking = SessionState.getCommunicator();
      if (tembanking != null) {
        tembanking.getClient().clearFailed();
      }
    }

    // Success only logs; unlike the error path, failed requests are not cleared here.
    @Override
    public void receivedResponseForRequest(WebserviceOperation request) {

      // verify Type of received response
      final WebserviceOperation.Type type = request.getType();

      if (type == WebserviceOperation.Type.SERVICE) {
        TbLog.logInfo("Successfully sent push notification token to tembanking server.");
      } else {
        TbLog.logError("Unhandled response for request " + request);
      }
    }
  };

  public RegistrationIntentService() {
    super("RegistrationIntentService");
  }

  @Override
  public void onHandleIntent(Intent intent) {
    // onHandleIntent runs on the IntentService worker thread, one intent at a time.
    final SharedPreferences preferences = getSharedPreferences("_", MODE_PRIVATE);
    // Same preferences file and key that TbFirebaseMessagingService.onNewToken writes.
    final String token = preferences.getString("firebase", "");

    // A missing key and a stored empty token both take this branch.
    if (token.isEmpty()) {
      TbLog.logInfo("Proceed sending the ServiceRequest with no token.");
      sendServiceRequest("", "");
    } else {
      // Reads the same file and key again; the "empty" default applies only if the token
      // disappeared between the two reads.
      final SharedPreferences preference = getSharedPreferences("_", MODE_PRIVATE);
      final String firebaseToken = preference.getString("firebase", "empty");
      TbLog.logDebug("token: [redacted]");
      sendServiceRequest(firebaseToken, "ANDROID_GOOGLE");
    }
  }

  /**
   * Submits nothing when the session has ended, and there is no retry; the request is dropped
   * after a warning.
   */
  public final void sendServiceRequest(final String token, final String tokenType) {

    final TembankingComm tembanking = SessionState.getCommunicator();
    if (tembanking != null) {
      TbLog.logInfo("Service send (RegIntent)");
      final String appVersion = "4.1.12";
      final WebserviceOperation op = tembanking.createServiceOperation(
          token,
          tokenType,
          Build.MODEL,
          Build.MANUFACTURER,
          appVersion
      );
      // Set before submit so that the operation's callbacks reach the shared receiver.
      op.receiver = receiver;
      tembanking.getClient().submit(op);
    } else {
      TbLog.logWarning("App has gone to the background in the meanwhile. " +
          "Cancel sending ServiceRequest."
      );
    }
  }
}
