/*
 * Names ten views: a card reader, lists, a more menu and a dashboard.
 */
package app.ui.guard;

public enum ListType {
    CARD_READER,
    LIST_ACCOUNT,
    LIST_SIGN,
    LIST_SEND,
    LIST_TRANSMITTED,
    LIST_VEU,
    LIST_SIGN_MARKED,
    LIST_VEU_MARKED,
    MORE_MENU,
    DASHBOARD,
}
