/*
 * Signable data exposing the old and new device names and types from the native object.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

@Keep
public class TbPubData extends TbSignable {
    private TbPubData() {
    }

    public native String getOldDeviceName();

    public native String getOldDeviceType();

    public native String getNewDeviceName();

    public native String getNewDeviceType();
}
