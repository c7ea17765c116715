/*
 * Wraps one statement transaction held natively. Plain native getters return references, dates,
 * counterpart data and several TbMoney amounts, while an id comes from a synchronized counter and
 * finalize releases the native side. The Java-only methods filter the placeholder values
 * NOTPROVIDED and NONREF out of five reference-like fields. They also turn zero dates into empty
 * strings, so missing data shows as blank text.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

import app.util.AppUtils;

@Keep
public class TbAccountStatementTransaction {
    /**
     * Only read by getAccountStatement; the Java code of this class never assigns it.
     */
    private TbAccountStatement accountStatement;

    private static long nextUniqueId = 1;
    private long uniqueId = getNextUniqueId();

    private TbAccountStatementTransaction() {
    }

    private static synchronized long getNextUniqueId() {
        return nextUniqueId++;
    }

    public TbAccountStatement getAccountStatement() {
        return accountStatement;
    }

    public native long getTransactionId();

    public native String getBookingCode();

    public native long getBookingDate();

    public native long getValueDate();

    public native String getReference();

    public native String getMandateReference();

    public native String getCreditorIdentifier();

    public native String getPrimaNota();

    public native String getNumberOfSammler();

    public native long getAccountStatementNumber();

    public native boolean isInterimStatement();

    public native String getBookingText();

    public native String getPurpose();

    public native String getCounterpartName();

    public native String getCounterpartAccountNumber();

    public native String getCounterpartBankName();

    public native String getCounterpartBic();

    public native String getCounterpartIban();

    public native String getCounterpartUltimate();

    public native String getCounterpartAddress();

    public native String getAdditionalInfo();

    public native String getBankReference();

    public native String getGvc();

    public native TbMoney getMoney();

    public native TbMoney getInterest();

    public native TbMoney getCounterValue();

    public native TbMoney getTransactionMoney();

    public native TbMoney getOwnCharges();

    public native TbMoney getForeignCharges();

    public native String getReturnInfo();

    public native String getCheckNumber();

    public native String getEref();

    public native String getCollectiveTransferReference();

    public native String getInitiatingParty();

    // The placeholders "NOTPROVIDED" and "NONREF" are returned as empty strings.
    public String getProvidedReference() {
        // Each check calls the native getter again, so one invocation makes up to three native
        // calls; a null reference would throw NullPointerException at equals.
        if (getReference().equals("NOTPROVIDED") || getReference().equals("NONREF")) {
            return "";
        }
        return getReference();
    }

    public String getProvidedMandateReference() {
        // Same placeholder filter as getProvidedReference, applied to the mandate reference:
        // "NONREF" gives "", while "M-42" is returned as it is.
        if (getMandateReference().equals("NOTPROVIDED") || getMandateReference().equals("NONREF")) {
            return "";
        }
        return getMandateReference();
    }

    public String getProvidedCreditorIdentifier() {
        // Same filter for the creditor identifier; any value other than the two placeholders
        // passes through unchanged.
        if (getCreditorIdentifier().equals("NOTPROVIDED") || getCreditorIdentifier().equals("NONREF")) {
            return "";
        }
        return getCreditorIdentifier();
    }

    public String getProvidedCounterpartBic() {
        // Same filter for the counterpart BIC; a real BIC is returned unchanged.
        if (getCounterpartBic().equals("NOTPROVIDED") || getCounterpartBic().equals("NONREF")) {
            return "";
        }
        return getCounterpartBic();
    }

    public String getTransferReference() {
        // Same placeholder filter, applied to the collective transfer reference rather than to
        // getReference.
        if (getCollectiveTransferReference().equals("NOTPROVIDED") || getCollectiveTransferReference().equals("NONREF")) {
            return "";
        }
        return getCollectiveTransferReference();
    }

    public native void releaseNative();

    @Override
    public void finalize() throws Throwable {
        releaseNative();
        super.finalize();
    }

    public String getLocalizedBookingDate() {
        // A booking date of 0 is treated as missing and returns "".
        if (getBookingDate() == 0)
            return "";

        return AppUtils.formatDate(getBookingDate());
    }

    public String getLocalizedValueDate() {
        // The value date follows the same rule: 0 gives "", and any other value is formatted by
        // AppUtils.
        if (getValueDate() == 0)
            return "";

        return AppUtils.formatDate(getValueDate());
    }

}
