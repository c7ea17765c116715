/*
 * Signable order held natively, with native getters for file data, type, flags and creation time,
 * plus a VEU bank reference read from a private field. The Java side passes the device locale to
 * the native order-type lookup and formats the creation time as a date.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

import com.allevel.tembanking.TbApplication;

import java.text.DateFormat;
import java.util.Date;

@Keep
public class TbOrder extends TbSignable {
    private TbVeuBank veuBank;

    public TbVeuBank getVeuBank() {
        return veuBank;
    }

    public native String getFileIdentifier();

    public native long getFileId();

    public native boolean isVeu();

    public native String getOrderType();

    public native String getLocalizedOrderType(String languageTag);

    public native boolean isSignAllowed();

    public native boolean isSendAllowed();

    public native boolean isMarked();

    public native boolean isCanceled();

    public native long getCreationTime();

    public String getLocalizedOrderType() {
        android.content.res.Configuration conf = TbApplication.context.getResources().getConfiguration();
        // Locale.toString gives the underscore form, such as "de_DE", and the native lookup
        // receives that as languageTag.
        String loc = conf.locale.toString();
        return getLocalizedOrderType(loc);
    }

    /*----------------------------------*
     *                                  *
     *       Java only methods.         *
     *                                  *
     *----------------------------------*/

    public String getFormattedCreationTime() {
        // The creation time is in seconds, hence the factor 1000; the date uses the default
        // locale's medium style.
        return DateFormat.getDateInstance().format(new Date(getCreationTime() * 1000));
    }
}
