/*
 * Callback contract through which a submitted WebserviceOperation reports either an error, with
 * two text arguments, or a received response.
 */
package com.allevel.tembanking.network;

import android.support.annotation.Keep;

import com.allevel.tembanking.tlib.WebserviceOperation;

@Keep
public interface TbResponseReceiver {
  void errorForRequest(WebserviceOperation request, String message, String recoverySuggestion);
  void receivedResponseForRequest(WebserviceOperation request);
}
