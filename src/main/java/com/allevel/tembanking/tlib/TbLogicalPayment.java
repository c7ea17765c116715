/*
 * Wraps one logical payment of a TbPayment, held natively: its transactions by index, originator,
 * due time, amount and currency. Instances are numbered by a synchronized counter and release
 * their native side in finalize. The Java helpers format the due time with a pattern from string
 * resources. They also format the amount, dropping the currency when the parent payment's isAzv()
 * is true.
 */
package com.allevel.tembanking.tlib;

import android.content.Context;
import android.support.annotation.Keep;

import app.util.AppUtils;

import com.allevel.sbusiness.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Keep
public class TbLogicalPayment {
    private static long nextUniqueId = 1;
    private long uniqueId = getNextUniqueId();

    /**
     * The parent payment, read by getPayment and getFormattedAmountWithOptionalCurrency; the Java
     * code of this class never assigns it.
     */
    private TbPayment payment;

    private TbLogicalPayment() {
    }

    private static synchronized long getNextUniqueId() {
        return nextUniqueId++;
    }

    public native int getNumberOfTransactions();

    public native TbTransaction getTransaction(int n);

    public TbPayment getPayment() {
        return payment;
    }

    public native long getLogicalPaymentId();

    public native String getOriginatorAccountIdentifier();

    public native long getDueTime();

    public native String getCurrency();

    public native String getAmount();

    public native boolean isDisplayTime();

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
    public String getLocalizedDueTime(Context ctx) {
        // Due times of 0 or below are treated as unset and shown as "-".
        if (getDueTime() < 1) {
            return "-";
        }

        SimpleDateFormat dueDate;
        Date d;

        if (isDisplayTime()) {
            dueDate = new SimpleDateFormat(ctx.getString(R.string.LogicalPayment_DueDateTime_Android), Locale.getDefault());
            // The due time is in seconds and Date expects milliseconds, so 86400 becomes 86400000.
            d = new Date(getDueTime() * 1000);
        } else {
            dueDate = new SimpleDateFormat(ctx.getString(R.string.LogicalPayment_DueDate_Android), Locale.getDefault());
            d = new Date(getDueTime() * 1000);
        }

        return dueDate.format(d);
    }

    public String getFormattedAmountWithOptionalCurrency() {
        String amount = getAmount();
        String currency = getCurrency();

        // payment must be non-null here, or this call throws NullPointerException.
        if (payment.isAzv()) {
            return AppUtils.blankToSpace(amount);
        } else {
            return AppUtils.formatAmountWithCurrency(amount, currency);
        }
    }
}
