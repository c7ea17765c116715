/*
 * Wraps one account statement held natively and mirrors TbAccount. It has native getters for
 * balances, totals and dates, indexed access to its transactions, an id from a synchronized
 * counter and a native release in finalize. The Java helpers pass the end balance or the total
 * amount, plus the currency, to AppUtils for display.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

import app.util.AppUtils;

@Keep
public class TbAccountStatement {
    private static long nextUniqueId = 1;
    private long uniqueId = getNextUniqueId();

    /**
     * Only read by getAccount; the Java code of this class never assigns it.
     */
    private TbAccount account;

    private TbAccountStatement() {
    }

    private static synchronized long getNextUniqueId() {
        return nextUniqueId++;
    }

    public TbAccount getAccount() {
        return account;
    }

    public native long getStatementId();

    public native long getBookingDate();

    public native long getStatementNumber();

    public native String getStartBalance();

    public native String getEndBalance();

    public native String getValueBalance();

    public native String getCurrency();

    public native String getTotalAmount();

    public native boolean isInterimStatement();

    public native int getNumberOfTransactions();

    public native TbAccountStatementTransaction getTransaction(int n);

    public native void releaseNative();

    @Override
    public void finalize() throws Throwable {
        releaseNative();
        super.finalize();
    }


    /*----------------------------------*
     *                                  *
     *       Java only methods.         *
     *                                  *
     *----------------------------------*/
    public boolean isNegativeAmount() {
        return AppUtils.isNegativeAmount(getEndBalance());
    }

    public String getLocalizedEndBalanceWithCurrency() {
        return AppUtils.formatAmountWithCurrency(getEndBalance(), getCurrency());
    }

    /**
     * Formats the statement total rather than the end balance, with the same currency.
     */
    public String getLocalizedTotalAmountWithCurrency() {
        return AppUtils.formatAmountWithCurrency(getTotalAmount(), getCurrency());
    }

    public String getLocalizedBookingDate() {
        // A booking date of 0 means no date and gives ""; any other value goes to
        // AppUtils.formatDate unchanged.
        if (getBookingDate() == 0)
            return "";

        return AppUtils.formatDate(getBookingDate());
    }
}
