/*
 * One webservice request built and interpreted by native code. Native methods give the operation's
 * type, HTTP method, URL and request part (headers and body), take the HTTP status and response
 * part for evaluation, and report the outcome as a TembankingComm.EvaluationResult. Java maps the
 * type to a timeout and carries a cancel flag and a response receiver for the network layer. Ids
 * come from a synchronized counter, and equals and hashCode are both native.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

import com.allevel.tembanking.network.TbResponseReceiver;

import java.util.LinkedHashMap;

@Keep
public final class WebserviceOperation {

    @Keep
    public enum Type {
        PAIRING,
        ACK_PAIRING,
        RESET_PAIRING,

        SERVICE,
        VERSION,

        REGISTER_SIGN_KEY,
        SKIP_SIGN_KEY,

        GET_SIGNABLE,
        GET_LOGICAL_PAYMENTS,
        GET_TRANSACTIONS,
        MARK_FOR_SIGNING,
        DEMARK_FOR_SIGNING,
        SEND_SIGNATURE,
        SEND_ORDER,
        GET_ORDERS,

        VEU_START,
        VEU_LOADING_STATUS,
        VEU_GET_ORDERS,
        VEU_GET_LOGICAL_PAYMENTS,
        VEU_SIGN_ORDER,
        VEU_CANCEL_ORDER,

        GET_ACCOUNTS,
        GET_ACCOUNT_STATEMENTS,
        GET_ACCOUNT_STATEMENT_TRANSACTIONS,
        SEARCH_IN_ACCOUNT_STATEMENTS,
        GET_BALANCES,
        GET_ORDER_COUNTS,
    }

    @Keep
    public static class HttpPart {
        /**
         * LinkedHashMap keeps headers in insertion order, so they are sent and read in the order
         * they were added.
         */
        public LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body;
    }

    private long uniqueId;

    /**
     * Public, mutable and not synchronized; set by whoever cancels the operation or wires its
     * response receiver.
     */
    public boolean isCanceled = false;
    public TbResponseReceiver receiver = null;

    private WebserviceOperation() {
        uniqueId = getNextUniqueId();
    }

    private static long nextUniqueId = 1;

    private static synchronized long getNextUniqueId() {
        return nextUniqueId++;
    }

    @Override
    public void finalize() throws Throwable {
        releaseNative();
        super.finalize();
    }
    public native void releaseNative();

    public native boolean isSupportedByServer();
    public native void networkError(String errorMessage);
    /**
     * The timeout depends on how heavy the request is. Pairing, signing and sending steps wait 20
     * seconds, reset pairing and version wait 10, list fetches wait 60, and GET_ORDER_COUNTS waits
     * 120. Every current Type has a case, so the logged fallback of 60 is reached only by a type
     * without one. A null from getType throws at the switch.
     */
    public int getTimeoutSeconds() {
        switch (getType()) {
            case PAIRING:
            case ACK_PAIRING:
                return 20;
            case RESET_PAIRING:
                return 10;

            case SERVICE:
                return 20;
            case VERSION:
                return 10;

            case REGISTER_SIGN_KEY:
            case SKIP_SIGN_KEY:
                return 20;

            case GET_SIGNABLE:
            case GET_LOGICAL_PAYMENTS:
            case GET_TRANSACTIONS:
                return 60;
            case MARK_FOR_SIGNING:
            case DEMARK_FOR_SIGNING:
            case SEND_SIGNATURE:
            case SEND_ORDER:
                return 20;
            case GET_ORDERS:
                return 60;

            case VEU_START:
            case VEU_LOADING_STATUS:
                return 20;

            case VEU_GET_ORDERS:
            case VEU_GET_LOGICAL_PAYMENTS:
                return 60;
            case VEU_SIGN_ORDER:
            case VEU_CANCEL_ORDER:
                return 20;

            case GET_ACCOUNTS:
            case GET_ACCOUNT_STATEMENTS:
            case GET_ACCOUNT_STATEMENT_TRANSACTIONS:
            case SEARCH_IN_ACCOUNT_STATEMENTS:
            case GET_BALANCES:
                return 60;

            case GET_ORDER_COUNTS:
                return 120;
        }
        TbLog.logError("Unhandled operation type: " + getType());
        return 60;
    }
    public native Type getType();
    public native TembankingComm.EvaluationResult getEvaluationResult();
    public native String getHttpMethod();
    public native String getHttpUrl();
    public native HttpPart buildHttpRequest();
    public native void evaluateResponse(int httpStatusCode, HttpPart httpResponsePart);
    /**
     * Equality and hashing are both decided natively, which keeps the two consistent when
     * operations are used as map keys.
     */
    @Override
    public native boolean equals(Object object);
    @Override
    public native int hashCode();
    @Override
    public native String toString();

}
