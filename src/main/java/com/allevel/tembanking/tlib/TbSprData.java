/*
 * Signable data exposing the host id, host user id, customer id and bank parameter name from the
 * native object.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

@Keep
public class TbSprData extends TbSignable {

    private TbSprData() {
    }

    public native String getEbicsHostId();

    public native String getEbicsHostUserId();

    public native String getEbicsCustomerId();

    public native String getBankParameterName();
}
