/*
 * Java face of the native banking model. It holds the server address, user, pairing state,
 * password rules, app mode, permissions, the three order lists (to sign, to send, transmitted),
 * bank order lists, accounts, balances and search results, and most members go straight to native
 * code. The Java methods add display and parsing steps. They split the support phone, turn the
 * native mode string into an AppMode with a fallback, narrow the marked signable to one subtype,
 * and map the session's reported server versions to a version number and label.
 */
package com.allevel.tembanking.tlib;

import android.support.annotation.Keep;

import app.session.SessionState;

import java.util.Arrays;
import java.util.List;

@Keep
public class Tembanking {

    private long nativeHandle;

    /**
     * Chooses which native list createGetOrdersOperation in TembankingComm fetches.
     */
    @Keep
    public enum OrderList {
        SIGN,
        SEND,
        TRANSMITTED
    }

    @Keep
    public enum PairingStatus {
        NOT_PAIRED,
        PAIRING_KEYS_EXCHANGED,
        PAIRED_WITHOUT_SIGN_KEY,
        PAIRED_SKIPPED_SIGN_KEY,
        PAIRED_WITH_SIGN_KEY
    }

    @Keep
    public enum AppMode {
        NONE,
        MOBILE_PAYMENT_LIST,
        MOBILE_SIGNATURE,
        MOBILE_SIGNATURE_AND_PAYMENT_LIST,
        MOBILE_SIGNATURE_AND_BANKING,
        MOBILE_ACCOUNT_STATEMENTS,
        MOBILE_ACCOUNT_STATEMENTS_AND_PAYMENT_LIST,
        MOBILE_SIGNATURE_AND_ACCOUNT_STATEMENTS,
        MOBILE_ACCOUNT_STATEMENTS_AND_SIGNATURE_AND_PAYMENT_LIST
    }

    public native void adjustBaseUrl();

    public native boolean load();
    public native boolean save();
    public native void trimCaches();
    public native void deletePairingKeys();
    public native boolean isSignPwdWasCreatedWithDigitsOnly();
    public native void setSignPwdWasCreatedWithDigitsOnly(boolean value);

    public native String getUrl();
    public native void setUrl(String url);
    public native String getUser();
    public native String getSupportMail();
    public native String getSupportPhone();
    /**
     * The split is on a literal pipe, escaped because split takes a regex. An input of
     * 0123|0.14/min gives 0123 (0.14/min). With no pipe or with three or more parts, the raw
     * string is returned. Trailing empty parts are dropped, so 0123| splits into one part and
     * comes back unchanged, pipe included.
     */
    public String getSupportPhoneWithCharges() {
        String[] comp = getSupportPhone().split("\\|");
        if (comp.length == 2) {
            return comp[0] + " (" + comp[1] + ")";
        } else {
            return getSupportPhone();
        }
    }

    public native TbVeuBank getVeuBank(int row);
    public native int getNumberOfVeuBanks();
    public native void clearVeuBanks();

    public native boolean isPwdNumbersOnly();
    public native int getPwdMinLength();
    public native int getPwdMaxLength();
    public native int getPwdMinUpcase();
    public native int getPwdMinLowcase();
    public native int getPwdMinNumbers();
    public native int getPwdMinSpecsign();

    public native String getUserId();
    public native String getAppState();
    public native void setAppState(String state);
    public native PairingStatus getPairingStatus();
    public native String getPairingKeyHash();

    /**
     * valueOf throws for a name that is not a constant, and for null. The catch covers both, so
     * callers always get a mode: an unknown value logs a warning and falls back to
     * MOBILE_SIGNATURE_AND_PAYMENT_LIST.
     */
    public AppMode getAppMode() {
        try {
            return AppMode.valueOf(getMobileAppMode());
        } catch (Exception e) {
            TbLog.logWarning("Invalid value for mobile app mode: ");
            return AppMode.MOBILE_SIGNATURE_AND_PAYMENT_LIST; // fallback
        }
    }

    public native String getMobileAppMode();

    public native boolean isPermissionPaymentsSign();
    public native boolean isPermissionPaymentsTransmit();
    public native boolean isPermissionPaymentsSignatureFiles();
    public native boolean isPermissionPaymentsSent();
    public native boolean isPermissionFinancialStatus();

    public native String[] getDeprecatedMobileAppVersions();
    public native String[] getSupportedMobileAppVersions();
    public native boolean isMobileVersionDeprecated(String version);
    public native boolean isMobileVersionSupported(String version);
    public native void setMobileVersionsForNewlyPairedApp();

    public native int getCountSignAllowed();
    public native int getCountSendAllowed();

    /**
     * Rows index the native to-be-signed list; the select and deselect calls change a native
     * selection that the count, array and documents queries below read.
     */
    public native int getNumberOfOrdersToBeSigned();

    public native TbOrder getOrderToBeSigned(int row);
    public native void selectOrderToBeSigned(int row);
    public native void deselectOrderToBeSigned(int row);
    public native void deselectAllOrdersToBeSigned();
    public native boolean isOrderToBeSignedSelected(int row);
    public native int getSelectedOrdersToBeSignedCount();
    public native TbOrder[] getSelectedOrdersToBeSigned();
    public native boolean selectedOrdersToBeSignedContainDocuments();
    public native void clearOrdersToBeSigned();

    public native int getNumberOfOrdersToBeSent();

    public native TbOrder getOrderToBeSent(int row);
    public native void selectOrderToBeSent(int row);
    public native void deselectOrderToBeSent(int row);
    public native void deselectAllOrdersToBeSent();
    public native boolean isOrderToBeSentSelected(int row);
    public native int getSelectedOrdersToBeSentCount();
    public native TbOrder[] getSelectedOrdersToBeSent();
    public native boolean selectedOrdersToBeSentContainDocuments();
    public native void clearOrdersToBeSent();

    public native TbSignable getMarkedSignable();

    /**
     * Each getMarked method asks native code once for the marked item and returns it only if it
     * has that subtype. The result is null when nothing is marked or when the marked item is of
     * another kind.
     */
    public TbPayment getMarkedPayment() {
        TbSignable marked = getMarkedSignable();
        if (marked instanceof TbPayment) {
            return (TbPayment) marked;
        } else {
            return null;
        }
    }
    public TbSprData getMarkedSprData() {
        TbSignable marked = getMarkedSignable();
        if (marked instanceof TbSprData) {
            return (TbSprData) marked;
        } else {
            return null;
        }
    }
    public TbPubData getMarkedPubData() {
        TbSignable marked = getMarkedSignable();
        if (marked instanceof TbPubData) {
            return (TbPubData) marked;
        } else {
            return null;
        }
    }
    public TbHcaData getMarkedHcaData() {
        TbSignable marked = getMarkedSignable();
        if (marked instanceof TbHcaData) {
            return (TbHcaData) marked;
        } else {
            return null;
        }
    }
    public TbOrder getMarkedOrder() {
        TbSignable marked = getMarkedSignable();
        if (marked instanceof TbOrder) {
            return (TbOrder) marked;
        } else {
            return null;
        }
    }
    public native void clearMarkedSignable();

    public native int getNumberOfOrdersTransmitted();

    public native TbOrder getOrderTransmitted(int row);
    public native void clearOrdersTransmitted();

    /**
     * Reads the server versions from the session communicator's model, not from this instance. It
     * checks the newest identifier first, so a server listing several gets the highest. A list
     * with the 6.1 Service identifier and V60 but not the 6.2 GetAccounts one gives 2. An empty
     * list logs an error and gives 0.
     */
    public Integer getCompatibilityAppVersion() {
        final Tembanking model = SessionState.getCommunicator().getModel();
        final List<String> serverVersions = Arrays.asList(model.getServerVersions());
        if (serverVersions.contains("http://www.allevel.com/ws/api/6/2/GetAccounts")) {
            return 3;
        } else if (serverVersions.contains("http://www.allevel.com/ws/api/6/1/Service")) {
            return 2;
        } else if (serverVersions.contains("V60")) {
            return 1;
        } else {
            TbLog.logError("Could not find out any version of the server.");
            return 0;
        }
    }
    /**
     * Same checks and order as getCompatibilityAppVersion, giving the labels 6.2, 6.1 or 6.0. It
     * falls back to unknown without logging.
     */
    public String getServerVersion() {
        final Tembanking model = SessionState.getCommunicator().getModel();
        final List<String> serverVersions = Arrays.asList(model.getServerVersions());
        if (serverVersions.contains("http://www.allevel.com/ws/api/6/2/GetAccounts")) {
            return "6.2";
        } else if (serverVersions.contains("http://www.allevel.com/ws/api/6/1/Service")) {
            return "6.1";
        } else if (serverVersions.contains("V60")) {
            return "6.0";
        } else {
            return "unknown";
        }
    }

    public native String[] getServerVersions();

    public native int getNumberOfBalances();

    public native Object getBalance(int row);

    public native void clearBalances();

    public native void clearAccounts();
    public native void clearSearchResultTransactions();

    public native int getNumberOfAccounts();

    public native TbAccount getAccount(int row);

    public native int getNumberOfSearchResultTransactions();

    public native TbAccountStatementTransaction getSearchResultTransaction(int row);

}
