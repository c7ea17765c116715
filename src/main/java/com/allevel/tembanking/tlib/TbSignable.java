package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

// A signable object, i.e. TbOrder, TbSprData, TbPubData, TbHcaData

@Keep
public class TbSignable {
    /**
     * One counter shared by all subclasses, so orders, payments and PUB or SPR data never share an
     * id. TbLogicalPayment keeps its own separate counter.
     */
    private static long nextUniqueId = 1;
    private long uniqueId = getNextUniqueId();

    private static synchronized long getNextUniqueId() {
        return nextUniqueId++;
    }

    public native boolean signWithSignatureKey(String password);

    public native void releaseNative();

    @Override
    public void finalize() throws Throwable {
        releaseNative();
        super.finalize();
    }

    /**
     * Returns the payment Id if this signable is a payment.
     * Returns SPR or PUB, otherwise
     *
     * @return Payment Id or SPR, PUB or unhandled if this method is called from a wrong context
     */
    public String getPaymentIdOrPubSprDescription() {
        String message;

        // Tested first, so TbPayment and TbDocument, being orders, yield their file id, e.g. "42".
        if (this instanceof TbOrder) {
            message = Long.toString(((TbOrder) this).getFileId());
        } else if (this instanceof TbPubData) {
            message = "PUB";
        } else if (this instanceof TbSprData) {
            message = "SPR";
        } else {
            TbLog.logError("Unhandled signable class: " + this);
            message = "unhandled";
        }

        return message;
    }
}
