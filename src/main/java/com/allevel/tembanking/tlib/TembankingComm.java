/*
 * Owns one Tembanking model, one HttpRequestManager and a native handle, and builds the webservice
 * operations that drive the model. Each create method hands back a native-built
 * WebserviceOperation for one request, such as pairing, fetching signables, orders, accounts or
 * balances, or signing and sending. The nested EvaluationResult enum lists the outcomes an
 * operation can report and turns them into localized error text and recovery advice. The
 * constructor sets things up in a fixed order: model first, then native initialization, then the
 * HTTP client. Finalization releases native data only if a handle was set.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

import app.core.http.HttpRequestManager;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TbApplication;

@Keep
public class TembankingComm {

    /**
     * One model per communicator, created before native initialization and returned by getModel.
     * Tembanking reads server versions through the session communicator's model.
     */
    private Tembanking model;
    private HttpRequestManager client;
    /**
     * Zero means there is no native state. Java code here only logs it and checks it before
     * release; initializeNative is expected to fill it, as the debug log right after that call
     * shows.
     */
    private long nativeHandle;

    /**
     * The model is created before initializeNative is called, and the logged handle shows whether
     * initialization set it. The HTTP client is created last.
     */
    public TembankingComm() {
        model = new Tembanking();
        initializeNative();
        TbLog.logDebug("nativeHandle=" + nativeHandle);
        client = new HttpRequestManager();
    }

    @Override
    public void finalize() throws Throwable {
        // The zero check skips the native release when initialization never set a handle.
        if (nativeHandle != 0) {
            releaseNative();
        }
        super.finalize();
    }

    public Tembanking getModel() {
        return model;
    }

    public HttpRequestManager getClient() {
        return client;
    }

    public native void initializeNative();
    public native void releaseNative();

    /**
     * Outcome of evaluating one operation's response. CONFIRM_OK is the only success value; the
     * other values describe the failure of parsing, the auth signature check, HTTP, file writing
     * or a server-confirmed step.
     */
    @Keep
    public enum EvaluationResult {
        PARSE_FAILURE,
        AUTH_SIGNATURE_FAILURE,
        HTTP_ERROR,
        CONFIRM_OK,
        CONFIRM_ERROR,
        CONFIRM_ERROR_ACK_PAIRING,
        CONFIRM_ERROR_NOT_ALLOWED,
        CONFIRM_ERROR_REPLAY_ATTACK,
        CONFIRM_ERROR_REGISTER_DEVICE,
        CONFIRM_ERROR_REGISTER_SIGNATURE_KEY,
        CONFIRM_ERROR_SIGNATURE,
        CONFIRM_ERROR_MARK_PAYMENT,
        CONFIRM_ERROR_DEMARK_PAYMENT,
        CONFIRM_ERROR_SAVE_PAYMENT,
        CONFIRM_ERROR_SAVE_SPR,
        CONFIRM_ERROR_SAVE_PUB,
        CONFIRM_ERROR_SAVE_HCA,
        CONFIRM_ERROR_SAVE_AND_SEND,
        CONFIRM_ERROR_SEND_PAYMENT,
        CONFIRM_ERROR_UPDATE,
        CONFIRM_ERROR_UPLOAD_TOO_LARGE,
        CONFIRM_ERROR_CANCEL_PAYMENT,
        CONFIRM_ERROR_SIGN_PAYMENT,
        CONFIRM_UNKNOWN,
        FILE_ERROR_WRITE_FAILED;

        /**
         * Every constant returns a string from the application resources except four. CONFIRM_OK
         * returns null, and HTTP_ERROR, CONFIRM_ERROR_UPLOAD_TOO_LARGE and FILE_ERROR_WRITE_FAILED
         * return the constant's name. This method reads TbApplication.context, so that must be set
         * before it is called.
         */
        public String getLocalizedDescription() {
            switch (this) {
                case PARSE_FAILURE:
                    return TbApplication.context.getString(R.string.TbClient_parseXmlFailure);
                // Returns the raw constant name, since the enum does not override toString.
                case HTTP_ERROR:
                    return toString();
                case AUTH_SIGNATURE_FAILURE:
                    return TbApplication.context.getString(R.string.TbClient_authSignatureFailure);
                // Null means there is no error text, so callers must check for null before showing
                // anything.
                case CONFIRM_OK:
                    return null;
                case CONFIRM_ERROR:
                    return TbApplication.context.getString(R.string.TbClient_confirmGeneralError);
                case CONFIRM_ERROR_ACK_PAIRING:
                    return TbApplication.context.getString(R.string.TbClient_confirmAckPairingError);
                case CONFIRM_ERROR_NOT_ALLOWED:
                    return TbApplication.context.getString(R.string.TbClient_confirmNotAllowed);
                case CONFIRM_ERROR_REPLAY_ATTACK:
                    return TbApplication.context.getString(R.string.TbClient_confirmReplay);
                case CONFIRM_ERROR_REGISTER_DEVICE:
                    return TbApplication.context.getString(R.string.TbClient_confirmRegisterDeviceFailed);
                case CONFIRM_ERROR_REGISTER_SIGNATURE_KEY:
                    return TbApplication.context.getString(R.string.TbClient_confirmRegisterSignatureKeyFailed);
                case CONFIRM_ERROR_SIGNATURE:
                    return TbApplication.context.getString(R.string.TbClient_confirmSignError);
                case CONFIRM_ERROR_MARK_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmMarkPaymentFailed);
                case CONFIRM_ERROR_DEMARK_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmDemarkPaymentFailed);
                case CONFIRM_ERROR_SAVE_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmSavePaymentError);
                case CONFIRM_ERROR_SAVE_SPR:
                    return TbApplication.context.getString(R.string.TbClient_confirmSaveSprError);
                case CONFIRM_ERROR_SAVE_PUB:
                    return TbApplication.context.getString(R.string.TbClient_confirmSavePubError);
                case CONFIRM_ERROR_SAVE_HCA:
                    return TbApplication.context.getString(R.string.TbClient_confirmSaveHcaError);
                case CONFIRM_ERROR_SAVE_AND_SEND:
                    return TbApplication.context.getString(R.string.TbClient_confirmSaveAndSendError);
                case CONFIRM_ERROR_SEND_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmSendPaymentError);
                case CONFIRM_ERROR_UPDATE:
                    return TbApplication.context.getString(R.string.TbClient_confirmUpdateError);
                // This outcome and FILE_ERROR_WRITE_FAILED are logged as errors and shown by their
                // constant name, not by localized text.
                case CONFIRM_ERROR_UPLOAD_TOO_LARGE:
                    TbLog.logError("Value of EvaluationResult \"CONFIRM_ERROR_UPLOAD_TOO_LARGE\" not valid for mobile app.");
                    return toString();
                case CONFIRM_ERROR_CANCEL_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmCancelVeuError);
                case CONFIRM_ERROR_SIGN_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmSignVeuError);
                case CONFIRM_UNKNOWN:
                    return TbApplication.context.getString(R.string.TbClient_confirmUnknown);
                case FILE_ERROR_WRITE_FAILED:
                    TbLog.logError("Value of EvaluationResult \"FILE_ERROR_WRITE_FAILED\" not valid for mobile app.");
                    return toString();
                // Every current constant has its own case, so this branch is reached only by a
                // constant without one; it logs and returns the name.
                default:
                    TbLog.logError("Value of EvaluationResult \"" + toString() + "\" unknown.");
                    return toString();
            }
        }
        /**
         * Only the 18 server-confirmed error outcomes listed here have advice. PARSE_FAILURE,
         * AUTH_SIGNATURE_FAILURE, HTTP_ERROR, CONFIRM_OK, CONFIRM_ERROR_UPLOAD_TOO_LARGE,
         * CONFIRM_UNKNOWN and FILE_ERROR_WRITE_FAILED fall through to null. Like the description,
         * it reads TbApplication.context.
         */
        public String getLocalizedRecoverySuggestion() {
            switch (this) {
                case CONFIRM_ERROR:
                    return TbApplication.context.getString(R.string.TbClient_confirmGeneralErrorRecoverySuggestion);
                case CONFIRM_ERROR_ACK_PAIRING:
                    return TbApplication.context.getString(R.string.TbClient_confirmAckPairingErrorRecoverySuggestion);
                case CONFIRM_ERROR_NOT_ALLOWED:
                    return TbApplication.context.getString(R.string.TbClient_confirmNotAllowedRecoverySuggestion);
                case CONFIRM_ERROR_REPLAY_ATTACK:
                    return TbApplication.context.getString(R.string.TbClient_confirmReplayRecoverySuggestion);
                case CONFIRM_ERROR_REGISTER_DEVICE:
                    return TbApplication.context.getString(R.string.TbClient_confirmRegisterDeviceFailedRecoverySuggestion);
                case CONFIRM_ERROR_REGISTER_SIGNATURE_KEY:
                    return TbApplication.context.getString(R.string.TbClient_confirmRegisterSignatureKeyFailedRecoverySuggestion);
                case CONFIRM_ERROR_SIGNATURE:
                    return TbApplication.context.getString(R.string.TbClient_confirmSignErrorRecoverySuggestion);
                case CONFIRM_ERROR_MARK_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmMarkPaymentFailedRecoverySuggestion);
                case CONFIRM_ERROR_DEMARK_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmDemarkPaymentFailedRecoverySuggestion);
                case CONFIRM_ERROR_SAVE_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmSavePaymentErrorRecoverySuggestion);
                case CONFIRM_ERROR_SAVE_SPR:
                    return TbApplication.context.getString(R.string.TbClient_confirmSaveSprErrorRecoverySuggestion);
                case CONFIRM_ERROR_SAVE_PUB:
                    return TbApplication.context.getString(R.string.TbClient_confirmSavePubErrorRecoverySuggestion);
                case CONFIRM_ERROR_SAVE_HCA:
                    return TbApplication.context.getString(R.string.TbClient_confirmSaveHcaErrorRecoverySuggestion);
                case CONFIRM_ERROR_SAVE_AND_SEND:
                    return TbApplication.context.getString(R.string.TbClient_confirmSaveAndSendErrorRecoverySuggestion);
                case CONFIRM_ERROR_SEND_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmSendPaymentErrorRecoverySuggestion);
                case CONFIRM_ERROR_UPDATE:
                    return TbApplication.context.getString(R.string.TbClient_confirmUpdateErrorRecoverySuggestion);
                case CONFIRM_ERROR_CANCEL_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmCancelVeuErrorRecoverySuggestion);
                case CONFIRM_ERROR_SIGN_PAYMENT:
                    return TbApplication.context.getString(R.string.TbClient_confirmSignVeuErrorRecoverySuggestion);
                default:
                    // No special recovery suggestion
                    break;
            }
            return null;
        }
    }

    /**
     * Each factory returns a native-built operation for one request. Its Type decides the timeout
     * in WebserviceOperation.getTimeoutSeconds.
     */
    public native WebserviceOperation createPairingOperation(String userId, String serverUrl, String deviceModel, String deviceManufacturer);
    public native WebserviceOperation createAcknowledgePairingOperation();
    public native WebserviceOperation createResetPairingOperation();
    public native WebserviceOperation createServiceOperation(String pushToken, String tokenType, String deviceModel, String deviceManufacturer, String appVersion);
    public native WebserviceOperation createVersionOperation(String clientName);
    public native WebserviceOperation createRegisterSignatureKeyOperation();
    public native WebserviceOperation createSkipRegisterSignatureKeyOperation();
    /**
     * Count and offset page through the result: count is the page size and offset is how many
     * items to skip.
     */
    public native WebserviceOperation createGetSignableOperation(int count, int offset);
    public native WebserviceOperation createGetLogicalPaymentsOperation(TbPayment payment, int count, int offset);
    public native WebserviceOperation createGetTransactionsOperation(TbLogicalPayment logicalPayment, TbPayment payment, TbVeuBank veuBank, int count, int offset);
    public native WebserviceOperation createMarkForSigningOperation(TbOrder order);
    public native WebserviceOperation createDemarkForSigningOperation(TbSignable marked);
    public native WebserviceOperation createSendSignatureOperation(TbSignable marked, boolean sendAfterSigning);
    public native WebserviceOperation createSendOrderOperation(TbOrder order);
    public native WebserviceOperation createGetOrdersOperation(Tembanking.OrderList orderList, int count, int offset, boolean isExport);

    public native WebserviceOperation createVeuStartOperation();
    public native WebserviceOperation createVeuLoadingStatusOperation();
    public native WebserviceOperation createVeuGetOrdersOperation(TbVeuBank bank, int count, int offset);
    public native WebserviceOperation createVeuGetLogicalPaymentsOperation(TbPayment payment, TbVeuBank bank, int count, int offset);
    public native WebserviceOperation createVeuSignOrderOperation(TbOrder order, TbVeuBank bank);
    public native WebserviceOperation createVeuCancelOrderOperation(TbOrder order, TbVeuBank bank);
    public native WebserviceOperation createGetAccountsOperation(int count, int offset);
    public native WebserviceOperation createGetAccountStatementsOperation(TbAccount account, int count, int offset, boolean searchSupport);
    public native WebserviceOperation createGetAccountStatementTransactionsOperation(TbAccountStatement accountStatement, int count, int offset);
    public native WebserviceOperation createSearchInAccountStatementsOperation(TbAccount account, String searchTerm, int count, int offset);
    /**
     * This call pages by page index rather than by item offset, unlike the other list operations.
     */
    public native WebserviceOperation createGetBalancesOperation(String group, int count, int pageIndex);
    public native WebserviceOperation createGetOrderCountsOperation(boolean skipCount, boolean forceUpdate);

}
