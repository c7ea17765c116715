/*
 * Wraps one account object held on the native side. Most getters are native, and each instance
 * gets a sequence number from a shared counter. finalize releases the native object when the
 * wrapper is collected. The Java-only helpers format the end balance and its date through
 * AppUtils.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

import app.util.AppUtils;

@Keep
public class TbAccount {
    private static long nextUniqueId = 1;
    /**
     * Set during construction from the synchronized counter, so ids start at 1 and rise by one per
     * instance across all threads.
     */
    private long uniqueId = getNextUniqueId();

    private TbAccount() {
    }

    private static synchronized long getNextUniqueId() {
        return nextUniqueId++;
    }

    public native long getAccountId();

    public native String getAccountNumber();

    public native String getBankName();

    public native String getBic();

    public native String getIban();

    public native String getAccountName();

    public native String getCurrency();

    public native String getStartBalance();

    public native String getEndBalance();

    public native long getEndBalanceDate();

    public native String getValueBalance();

    public native String getInterimStatementTotal();

    public native int getNumberOfStatements();

    public native TbAccountStatement getStatement(int n);

    public native void releaseNative();

    @Override
    public void finalize() throws Throwable {
        // The native release runs before the inherited finalizer, once the garbage collector finds
        // no more references to the wrapper.
        releaseNative();
        super.finalize();
    }

    /*----------------------------------*
     *                                  *
     *       Java only methods.         *
     *                                  *
     *----------------------------------*/
    public Boolean isNegativeAmount() {
        return AppUtils.isNegativeAmount(getEndBalance());
    }

    public String getLocalizedEndBalanceWihtCurrency() {
        return AppUtils.formatAmountWithCurrency(getEndBalance(), getCurrency());
    }

    public String getLocalizedEndBalanceDate() {
        // A zero end-balance date is treated as unset and yields an empty string instead of a
        // formatted date.
        if (getEndBalanceDate() == 0)
            return "";
        return AppUtils.formatDate(getEndBalanceDate());
    }
}
