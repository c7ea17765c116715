/*
 * Payment order held natively, extending TbOrder with amount, currency, a debit flag, logical
 * payments and indexed audit and signature records. The Java side turns these into display text:
 * dates from second timestamps and audit status codes from string resources. It also maps the
 * payment state string onto the PaymentsState enum, with CANCEL as the fallback for unknown
 * states. Amount formatting skips the currency when isAzv() is true, as TbLogicalPayment does.
 */
package com.allevel.tembanking.tlib;

import android.content.Context;
import android.support.annotation.Keep;

import app.util.AppUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TbApplication;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Keep
public class TbPayment extends TbOrder {

    /**
     * Holds the four states that getPaymentsStateEnum recognises; CANCEL also stands for any
     * unrecognised state string.
     */
    public enum PaymentsState {
        SEND_FAILED,
        SEND_SUCCESS,
        SEND_UNCONFIRMED,
        CANCEL
    }

    private TbPayment() {
    }

    public native int getNumberOfTransactionsFetched();

    public native String getCurrency();

    public native String getAmount();

    public native boolean isDebit();

    public native int getNumberOfLogicalPayments();

    public native TbLogicalPayment getLogicalPayment(int n);

    public native boolean isAzv();

    public native String getPaymentState();

    public native int getNumberOfAuditInfos();

    public native String getEventOfAuditInfo(int n);

    public native String getUserOfAuditInfo(int n);

    public native long getTimeOfAuditInfo(int n);

    public native long getTimestampOfSignatureInfo(int n);

    public native String getSignatureTypeOfSignatureInfo(int n);

    public native String getSignatoryOfSignatureInfo(int n);

    public native String getAuthorisationLevelOfSignatureInfo(int n);

    public native int getNumberOfSignatureInfos();

    public native int getTotalNumberOfTransactions();

    public native boolean isNotAllTransactionsFetched();

    public native boolean isConfidential();

    public native String getStatusOfAuditInfo(int n);

    /*----------------------------------*
     *                                  *
     *       Java only methods.         *
     *                                  *
     *----------------------------------*/

    @Override
    public String getFormattedCreationTime() {
        // Same body as the TbOrder version: seconds times 1000, shown as a medium date in the
        // default locale.
        return DateFormat.getDateInstance().format(new Date(getCreationTime() * 1000));
    }

    public String getFormattedTimestampOfSignatureInfo(int n) {
        // Signature timestamp n is also in seconds and is formatted as a date only, without the
        // time of day.
        return DateFormat.getDateInstance().format(new Date(getTimestampOfSignatureInfo(n) * 1000));
    }

    public String getFormattedTimeOfAuditInfo(int n, Context ctx) {
        // The pattern comes from a string resource, so its layout can differ per language;
        // building a new SimpleDateFormat on each call also avoids sharing that non-thread-safe
        // class.
        SimpleDateFormat auditDateTime = new SimpleDateFormat(ctx.getString(R.string.Payment_AuditDateTime_Android), Locale.getDefault());
        return auditDateTime.format(new Date(getTimeOfAuditInfo(n) * 1000));
    }

    /**
     * Return a translated string of status of an audit info. In case of an unknown status an
     * original non-localized string is returned.
     *
     * @param n Number of audit info for which status should be returned
     * @return Status of audit info, may be non-localized in case of unknown status
     */
    public String getLocalizedStatusOfAuditInfo(int n, Context ctx) {
        String statusText = getStatusOfAuditInfo(n);
        int stringID;

        // Switching on a null status would throw NullPointerException; each known code maps to one
        // string resource, e.g. "SENDED_SUCCESS" to AuditStatus_SentSuccess.
        switch (statusText) {
            case "INITIAL":
                stringID = R.string.AuditStatus_Initial;
                break;
            case "HAS_NO_BANK_ORDER":
                stringID = R.string.AuditStatus_HasNoBankOrder;
                break;
            case "PARTLY_SIGNED":
                stringID = R.string.AuditStatus_PartlySigned;
                break;
            case "SIGNABLE":
                stringID = R.string.AuditStatus_Signable;
                break;
            case "SENDABLE":
                stringID = R.string.AuditStatus_Sendable;
                break;
            case "IN_SEND":
                stringID = R.string.AuditStatus_InSend;
                break;
            case "SENDED_UNCONFIRMED":
                stringID = R.string.AuditStatus_SentUnconfirmed;
                break;
            case "SENDED_FAILED":
                stringID = R.string.AuditStatus_SentFailed;
                break;
            case "SENDED_SUCCESS":
                stringID = R.string.AuditStatus_SentSuccess;
                break;
            case "SEND_ERROR":
                stringID = R.string.AuditStatus_SendError;
                break;
            case "CORRECT":
                stringID = R.string.AuditStatus_Correct;
                break;
            case "READY_TO_APPROVE":
                stringID = R.string.AuditStatus_ReadyToApprove;
                break;
            case "DISAPPROVED":
                stringID = R.string.AuditStatus_Disapproved;
                break;
            case "READY_TO_CHECKSUM":
                stringID = R.string.AuditStatus_ReadyToChecksum;
                break;
            case "IMPORTED_INTO_DB":
                stringID = R.string.AuditStatus_ImportIntoDb;
                break;
            case "IMPORT_ERROR":
                stringID = R.string.AuditStatus_ImportError;
                break;
            case "READY_TO_END_TO_END_APPROVE":
                stringID = R.string.AuditStatus_ReadyToEndToEndApprove;
                break;
            case "PARTLY_END_TO_END_APPROVED":
                stringID = R.string.AuditStatus_PartlyEndToEndApproved;
                break;
            case "END_TO_END_APPROVED":
                stringID = R.string.AuditStatus_EndToEndApproved;
                break;
            case "COMPLETE_SIGNED":
                stringID = R.string.AuditStatus_CompleteSigned;
                break;
            case "CANCEL":
                stringID = R.string.AuditStatus_Cancel;
                break;
            case "DELETED":
                stringID = R.string.AuditStatus_Deleted;
                break;
            default:
                // Unknown codes skip the resource lookup and are returned as received, e.g.
                // "NEW_CODE" stays "NEW_CODE".
                return statusText;
        }

        // Resolved through the passed Context, so the text follows that Context's current locale.
        return ctx.getString(stringID);
    }

    public String getFormattedAmountWithOptionalCurrency() {
        String amount = getAmount();
        String currency = getCurrency();

        // When isAzv() is true, the amount is shown as AppUtils.blankToSpace returns it, without
        // currency formatting; otherwise amount and currency go through formatAmountWithCurrency.
        if (isAzv()) {
            return AppUtils.blankToSpace(amount);
        } else {
            return AppUtils.formatAmountWithCurrency(amount, currency);
        }
    }

    public PaymentsState getPaymentsStateEnum() {
        String state = getPaymentState();
        PaymentsState retValue;

        // Only exact upper-case strings match; a null state would throw NullPointerException here.
        switch (state) {
            case "SEND_SUCCESS":
                retValue = PaymentsState.SEND_SUCCESS;
                break;

            case "SEND_UNCONFIRMED":
                retValue = PaymentsState.SEND_UNCONFIRMED;
                break;

            case "SEND_FAILED":
                retValue = PaymentsState.SEND_FAILED;
                break;

            case "CANCEL":
                retValue = PaymentsState.CANCEL;
                break;
            default:
                // An unknown state such as "PENDING" is logged and reported as CANCEL, so callers
                // cannot tell it apart from a real cancel.
                TbLog.logError("Invalid payment state \"" + state + "\" for list of transmitted payments.");
                retValue = PaymentsState.CANCEL;
        }
        return retValue;
    }

    @Override
    public String getLocalizedOrderType() {
        // Same as the TbOrder version: the device locale string is passed to the native lookup.
        android.content.res.Configuration conf = TbApplication.context.getResources().getConfiguration();
        String loc = conf.locale.toString();
        return getLocalizedOrderType(loc);
    }
}
