/*
 * Wraps a native balance record holding the currency, end balance, its date and value balance.
 * Instances are numbered from a synchronized counter and release the native side in finalize. Both
 * Java helpers read the end balance: one tests its sign and one formats it without currency.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

import app.util.AppUtils;

@Keep
public class TbBalance {
    private static long nextUniqueId = 1;
    private long uniqueId = getNextUniqueId();

    private TbBalance() {
    }

    private static synchronized long getNextUniqueId() {
        return nextUniqueId++;
    }

    public native String getCurrency();

    public native long getEndBalanceDate();

    public native String getEndBalance();

    public native String getValueBalance();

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
    public boolean isNegative() {
        return AppUtils.isNegativeAmount(getEndBalance());
    }

    public String getLocalizedAmount() {
        return AppUtils.formatAmount(getEndBalance());
    }

}
