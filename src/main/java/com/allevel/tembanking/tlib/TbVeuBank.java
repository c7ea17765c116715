/*
 * Java handle for one bank's order list whose data lives on the native side. Bank details, the
 * loading status, the orders and their selection are all read and changed through native calls
 * that address orders by row index. Instances get distinct ids from a synchronized counter and
 * release native data when finalized.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

@Keep
public class TbVeuBank {

    @Keep
    public enum Status {
        PENDING,
        FINISHED,
        ERROR,
        NOT_FOUND
    }

    private long uniqueId;

    private TbVeuBank() {
        uniqueId = getNextUniqueId();
    }

    private static long nextUniqueId = 1;

    /**
     * Synchronized post-increment: the first id is 1, and two constructors running at the same
     * time never share one.
     */
    private static synchronized long getNextUniqueId() {
        return nextUniqueId++;
    }

    @Override
    public void finalize() throws Throwable {
        releaseNative();
        super.finalize();
    }
    public native void releaseNative();

    public native String getBankParameterName();
    public native String getBankName();
    public native Status getLoadingStatus();
    public native int getNumberOfOrders();
    public native String getBankParameterClientName();
    public native String getContainerIdentifier();
    public native String getBankCode();

    /**
     * Row is a position in this bank's native order list; the select and deselect calls change the
     * selection that the count, array and documents queries read.
     */
    public native TbOrder getOrder(int row);
    public native void selectOrder(int row);
    public native void deselectOrder(int row);
    public native void deselectAllOrders();
    public native boolean isOrderSelected(int row);
    public native void deleteOrder(int row);
    public native int getSelectedOrdersCount();
    public native TbOrder[] getSelectedOrders();
    public native boolean selectedOrdersContainDocuments();

}
