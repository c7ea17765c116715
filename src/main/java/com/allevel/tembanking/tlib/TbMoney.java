package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

import app.util.AppUtils;

/**
 * An amount with its currency. Only native code creates it; the amount getters of a
 * transaction return null where it has no such amount.
 */
@Keep
public class TbMoney {
    private static long nextUniqueId = 1;
    private long uniqueId = getNextUniqueId();

    private TbMoney() {
    }

    private static synchronized long getNextUniqueId() {
        return nextUniqueId++;
    }

    public native String getAmount();

    public native String getCurrency();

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
        return AppUtils.isNegativeAmount(getAmount());
    }

    public String getLocalizedAmountWithCurrency() {
        return AppUtils.formatAmountWithCurrency(getAmount(), getCurrency());
    }
}
