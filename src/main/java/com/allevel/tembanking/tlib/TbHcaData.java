/*
 * Signable subtype with no members of its own beyond those of TbSignable.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

@Keep
public class TbHcaData extends TbSignable {
    private TbHcaData() {
    }
}
