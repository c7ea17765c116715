/*
 * Order subtype with no members of its own; all its behaviour comes from TbOrder.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

@Keep
public class TbDocument extends TbOrder {

    private TbDocument() {
    }
}
