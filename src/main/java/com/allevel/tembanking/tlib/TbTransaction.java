/*
 * Wraps one transaction record held on the native side. The Java methods only reshape the native
 * getters' strings for display: the amount is formatted and the currency appended when there is
 * one, and placeholder markers are turned into empty strings. Each instance takes a distinct id
 * from a shared counter, and finalizing it releases the native data first.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

import app.util.AppUtils;

import app.util.ViewUtils;

@Keep
public class TbTransaction {

    /**
     * Set once in the private constructor from the shared counter, so every instance gets a
     * different value starting at 1.
     */
    private long uniqueId;

    private TbTransaction() {
        uniqueId = getNextUniqueId();
    }

    private TbLogicalPayment logicalPayment;

    private static long nextUniqueId = 1;

    /**
     * Synchronized so two instances built on different threads never get the same id; the
     * post-increment returns the current value, so the first call gives 1 and leaves the counter
     * at 2.
     */
    private static synchronized long getNextUniqueId() {
        return nextUniqueId++;
    }

    @Override
    public void finalize() throws Throwable {
        // Native data is released before the superclass finalizer runs.
        releaseNative();
        super.finalize();
    }
    public native void releaseNative();

    public native long getTransactionId();
    public native String getAmount();
    public native String getCurrency();
    public native String getBeneficiary();
    public native String getBeneficiaryAccountId();
    public native String getBankName();
    public native String getBeneficiaryBankId();
    public native String getReference();
    public native String getPurpose();

    public TbLogicalPayment getLogicalPayment() {
        return logicalPayment;
    }

    /**
     * With currency EUR the result is the formatted amount, a non-breaking space, then EUR. An
     * empty currency takes the concat branch instead. getCurrency must not return null, or isEmpty
     * throws.
     */
    public String getFormattedAmountWithOptionalCurrency() {
        String formattedAmount = AppUtils.formatAmount(getAmount());
        String currency = getCurrency();
        if (currency.isEmpty()) {
            return ViewUtils.concat(formattedAmount, "");
        } else {
            // amount and currency are joined by a non-breaking space
            return formattedAmount + (char) 160 + currency;
        }
    }

    public String getProvidedCounterpartBank() {
        String bank = getBankName();
        // NOTPROVIDED and NONREF mean no value, so callers get an empty string they can test with
        // isEmpty; a null name would throw at equals.
        if (bank.equals("NOTPROVIDED") || bank.equals("NONREF")) {
            return "";
        } else {
            return getBankName();
        }
    }

    public String getProvidedCounterpartBic() {
        String bic = getBeneficiaryBankId();
        if (bic.equals("NOTPROVIDED") || bic.equals("NONREF")) {
            return "";
        } else {
            return getBeneficiaryBankId();
        }
    }

    public String getProvidedReference() {
        String ref = getReference();
        if (ref.equals("NOTPROVIDED") || ref.equals("NONREF")) {
            return "";
        } else {
            return getReference();
        }
    }

}
