/*
 * Drives the app's payment screens under Robolectric against a local bank server that TestSession
 * starts with seeded orders, then checks what the screens show and what the model holds
 * afterwards. The @Before method runs before every test and creates a fresh encrypted database,
 * starts the bank, pairs a user and registers a signature key; the @After method stops the bank
 * again. Screens are built with Robolectric.buildActivity, user actions are simulated through
 * listeners and dialog buttons, and TestSession.await polls until asynchronous answers have
 * arrived. Static helpers search view trees for text, fill password dialogs, open payment lists
 * and select rows, and the tests share them.
 */
package com.allevel.tembanking.main;

import static com.allevel.tembanking.TestSession.await;
import static com.allevel.tembanking.TestSession.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbBalance;
import com.allevel.tembanking.tlib.TbOrder;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.tlib.TbPayment;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.ui.LockedAppActivity;
import com.allevel.tembanking.ui.main.BankParameterListActivity;
import com.allevel.tembanking.ui.main.DashboardActivity;
import com.allevel.tembanking.ui.main.LogicalPaymentActivity;
import com.allevel.tembanking.ui.main.PaymentListActivity;
import com.allevel.tembanking.ui.main.PhysicalPaymentActivity;
import com.allevel.tembanking.ui.main.TransactionListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import app.session.SessionState;
import bankstub.BankServer;

/** Dashboard, payment lists, signing, sending, VEU and payment details against the bank stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {

    /**
     * Fetched on every call rather than cached, so after a test re-pairs with a new database it
     * reads the model of the communicator SessionState holds at that moment.
     */
    private static Tembanking model() {
        return SessionState.getCommunicator().getModel();
    }

    // True when the screen shows the text (e.g. in a snackbar).
    private static boolean shows(Activity screen, String text) {
        // Starts at the window's decor view, the root of the whole view tree, so any view attached
        // to the window is searched and not just the content layout.
        return shows(screen.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search that stops at the first hit. A TextView matches only when its whole text
     * equals the argument, so a substring never matches, and visibility is not checked, so a
     * hidden TextView with that text also counts.
     */
    private static boolean shows(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView, and
     * NullPointerException if the row holds no view with that id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // Only Robolectric's most recent dialog is examined, so an older dialog that is still
        // showing is never returned; the await keeps polling until the latest one is an
        // AlertDialog and is showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Types the password into the latest dialog and taps its button.
    private static void enter(String password, int button) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        // button is one of the DialogInterface BUTTON_ constants and decides the action: in the
        // signing tests POSITIVE signs only, while NEGATIVE is the sign-and-send button.
        dialog.getButton(button).performClick();
        // A condition that is already true, so the test goes on as soon as await has made its
        // first pass.
        await(() -> true);
    }

    /**
     * bankIndex is -1 for the SIGN and SEND lists and is only meaningful for a bank's VEU list.
     * The method returns once the progress bar is no longer visible, which the tests take to mean
     * the first load has finished.
     */
    private static PaymentListActivity list(PaymentListActivity.ListMode mode, int bankIndex) {
        Intent intent = new Intent().putExtra("paymentListMode", mode).putExtra("bankParameterIndex", bankIndex);
        // setup() takes the activity through create, start and resume, so the list has begun its
        // first request by the time the await starts.
        PaymentListActivity list = Robolectric.buildActivity(PaymentListActivity.class, intent).setup().get();
        await(() -> list.progressBar.getVisibility() != View.VISIBLE);
        return list;
    }

    private static void longPress(PaymentListActivity list, int i) {
        // Calls the long-click listener directly with a freshly built row, passing the position as
        // both position and id; this is how the tests select rows and open the action mode that
        // the sign, send and cancel menu items are taken from.
        list.listView.getOnItemLongClickListener().onItemLongClick(list.listView, list.adapter.getView(i, null, list.listView), i, i);
    }

    private static String row(PaymentListActivity list, int i) {
        // Builds a new row for position i instead of reading a laid-out child, so no layout pass
        // is needed; a getView call like this can also make the adapter request rows that have not
        // been fetched yet.
        return text(list.adapter.getView(i, null, list.listView), R.id.physical_payment_file_identifier_textView);
    }

    // A VEU order of the first bank that needs two signatures and has none yet.
    static final String VEU_ORDER = "[order]\nlist=VEU\nbank=KUNDE1-HAUSBANK\nkind=payment\nfileId=1060\n"
            + "fileIdentifier=CCT-2025-1060\norderType=CCT\ncreationTime=1769190000\nsignaturesRequired=2\namount=500.00\ncurrency=EUR\n";

    /**
     * The database is always created before pairing and the key is registered after it; tests that
     * switch users or bank data repeat the same sequence.
     */
    @Before
    public void pairedSession() throws Exception {
        TestSession.createDatabase("secret12");
        // The bank gets VEU_ORDER as extra order data; the VEU test then finds four orders at the
        // first bank, with CCT-2025-1060 in the last position.
        TestSession.startBank(VEU_ORDER);
        TestSession.pair("anna.berg");
        TestSession.registerSignatureKey("Sign1234");
    }

    @After
    public void stopBank() {
        // Runs after every test, including the tests that stopped and restarted the bank
        // themselves.
        TestSession.stopBank();
    }

    @Test
    public void dashboardShowsBalancesAndCountsAndOpensTheLists() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView sign = dashboard.findViewById(R.id.textViewAmountSign);
        // Both the sign count text and at least one balance must be loaded before the asserts
        // below can read them, so the await polls until both hold.
        await(() -> sign.getText().length() > 0 && model().getNumberOfBalances() > 0);
        // The bank data yields 40 orders to sign and 4 to send; the SIGN list test also expects 40
        // rows, and the send test expects 4 minus the one it sends.
        assertEquals("40", sign.getText().toString());
        assertEquals("4", text(dashboard.getWindow().getDecorView(), R.id.textViewAmountSend));
        RecyclerView balances = dashboard.findViewById(R.id.recyclerView_balance);
        // Nothing lays out the RecyclerView here, so it is measured and laid out by hand; without
        // this there is no view holder for position 0.
        balances.measure(0, 0);
        balances.layout(0, 0, 1000, 400);
        View card = balances.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(((TbBalance) model().getBalance(0)).getLocalizedAmount(), text(card, R.id.aggregateBalanceAmountTextView));

        dashboard.findViewById(R.id.cardView_sign).performClick();
        // getNextStartedActivity removes the oldest recorded intent, so each check reads the
        // intent started by the click just before it.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PaymentListActivity.ListMode.SIGN, started.getSerializableExtra("paymentListMode"));
        dashboard.findViewById(R.id.cardView_VEU).performClick();
        // The VEU card leads to the bank list, not straight to a payment list.
        next(dashboard, BankParameterListActivity.class);
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_list_send, 0);
        started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PaymentListActivity.ListMode.SEND, started.getSerializableExtra("paymentListMode"));

        // A broken answer opens the error dialog; Retry lets the client send again.
        TestSession.bank.breakNext("signature");
        // The REFRESH_DATA broadcast makes the dashboard request its data again, so the broken
        // answer reaches it and the error dialog appears.
        LocalBroadcastManager.getInstance(dashboard).sendBroadcast(new Intent("REFRESH_DATA"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> true);
        // TestSession.send returning null is read as success, which shows the client can still
        // exchange requests with the bank after the retry.
        assertEquals(null, TestSession.send(SessionState.getCommunicator().createGetOrderCountsOperation(true, true)));

        // Without a permission the card is dimmed and tapping it shows the not-allowed dialog.
        TestSession.createDatabase("secret12");
        // A second user is paired on a new database; the dimmed transmit card and the dialog below
        // show that this user has no send permission.
        TestSession.pair("ben.kurz");
        DashboardActivity limited = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(0.5f, limited.findViewById(R.id.card_content_transmit).getAlpha(), 0);
        // Clears the intents recorded so far so that the null check below proves the click started
        // nothing.
        shadowOf(limited).clearNextStartedActivities();
        limited.findViewById(R.id.cardView_send).performClick();
        assertTrue(limited.dialog.isShowing());
        assertEquals(null, shadowOf(limited).getNextStartedActivity());
    }

    @Test
    public void signListShowsRowsAndFetchesTheNextPage() {
        PaymentListActivity list = list(PaymentListActivity.ListMode.SIGN, -1);
        assertEquals(40, list.adapter.getCount());
        assertEquals("CDD-2025-1001", row(list, 0));
        // Asking the adapter for row 33 makes it request orders the first load did not include;
        // the await then waits until the model holds order 33.
        list.adapter.getView(33, null, list.listView);
        await(() -> model().getOrderToBeSigned(33) != null);
        assertEquals("C55-2025-1040", row(list, 39));

        // The bank takes the first order off the list (signed elsewhere); a pull to refresh shows
        // each remaining order once, and the rows behind the first page are fetched again.
        TbOrder first = model().getOrderToBeSigned(0);
        // Marking, signing with the registered key and sending the signature are done directly
        // through the communicator, so the bank removes the first order while the list still shows
        // it.
        assertEquals(null, TestSession.send(SessionState.getCommunicator().createMarkForSigningOperation(first)));
        assertTrue(first.signWithSignatureKey("Sign1234"));
        assertEquals(null, TestSession.send(SessionState.getCommunicator().createSendSignatureOperation(first, false)));
        // The refresh listener is invoked directly, the same way the tests call the long-click
        // listener.
        list.pullToRefreshListener.onRefresh();
        await(() -> !list.refreshing);
        // 40 orders minus the one just signed leaves 39.
        assertEquals(39, list.adapter.getCount());
        list.adapter.getView(32, null, list.listView);
        await(() -> model().getOrderToBeSigned(32) != null);
        // Each row now shows the order that used to sit one position lower: row 31 held 1032
        // before and now holds 1033, and row 38 holds 1040, the former last row.
        assertEquals("CDD-2025-1033", row(list, 31));
        assertEquals("CDD-2025-1034", row(list, 32));
        assertEquals("C55-2025-1040", row(list, 38));
    }

    @Test
    public void selectedOrdersAreSignedAndTheThirdWrongPasswordLocksTheApp() {
        PaymentListActivity list = list(PaymentListActivity.ListMode.SIGN, -1);
        longPress(list, 0);
        longPress(list, 1);
        // A selected row is drawn with the background colour 0xFFCCCCCC.
        assertEquals(0xFFCCCCCC, ((ColorDrawable) list.adapter.getView(0, null, list.listView).getBackground()).getColor());
        // The action mode title carries the number of selected rows, 2 here.
        assertEquals(list.getString(R.string.FileList_Payments, 2), list.actionMode.getTitle().toString());
        list.actionMode.getMenu().performIdentifierAction(R.id.sign, 0);
        enter("Sign1234", DialogInterface.BUTTON_POSITIVE);
        await(() -> shows(list, list.getString(R.string.Files_SuccessMessage_Sign)) && !list.refreshing);
        // The bank moved both to the send list.
        assertEquals(38, list.adapter.getCount());
        // Rows 0 and 1 held 1001 and 1002, so after they leave, 1003, which used to be row 2,
        // moves to the top.
        assertEquals("CCT-2025-1003", row(list, 0));

        // Anna's signature is the last one that 1003 and 1004 need: she may sign and send them.
        longPress(list, 0);
        longPress(list, 1);
        list.actionMode.getMenu().performIdentifierAction(R.id.sign, 0);
        // Because these orders need no further signature, the prompt labels its negative button
        // sign-and-send.
        assertEquals(list.getString(R.string.Button_SignAndSendTitle), dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        enter("Sign1234", DialogInterface.BUTTON_NEGATIVE);
        await(() -> shows(list, list.getString(R.string.Files_SuccessMessage_SignAndSent)) && !list.refreshing);
        // 38 minus the two orders signed and sent leaves 36.
        assertEquals(36, list.adapter.getCount());
        // Fetches the transmitted list straight from the bank, so the model's transmitted orders
        // can be read below; 1004 is expected at transmitted position 6.
        assertEquals(null, TestSession.send(SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.TRANSMITTED, 32, 0, true)));
        assertEquals("CCT-2025-1004", model().getOrderTransmitted(6).getFileIdentifier());

        longPress(list, 0);
        list.actionMode.getMenu().performIdentifierAction(R.id.sign, 0);
        enter("wrong1", DialogInterface.BUTTON_POSITIVE);
        // After the first wrong password the prompt reports 2 attempts left; the third wrong entry
        // below locks the app.
        assertEquals(list.getString(R.string.SignableAlerts_MessageForWrongPasswordWithLeftAttempts, 2),
                text(dialog().getWindow().getDecorView(), R.id.dialog_message));
        enter("wrong2", DialogInterface.BUTTON_POSITIVE);
        enter("wrong3", DialogInterface.BUTTON_POSITIVE);
        // The lock is recorded in the database status, and LockedAppActivity is started from the
        // list.
        assertEquals(EncryptedDatabase.Status.APP_LOCK_SIGN_PIN, EncryptedDatabase.getStatus());
        assertEquals(LockedAppActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectedOrderIsSent() {
        PaymentListActivity list = list(PaymentListActivity.ListMode.SEND, -1);
        longPress(list, 0);
        list.actionMode.getMenu().performIdentifierAction(R.id.send, 0);
        // The positive button of the confirmation dialog sends the selected order.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shows(list, list.getString(R.string.Payment_SuccessMessage_Sent)) && !list.refreshing);
        // 4 orders to send minus the one just sent leaves 3, and 1042 moves up to row 0.
        assertEquals(3, list.adapter.getCount());
        assertEquals("CCT-2025-1042", row(list, 0));
    }

    @Test
    public void paymentDetailSignsOnePaymentAfterACancelledPrompt() {
        PaymentListActivity list = list(PaymentListActivity.ListMode.SIGN, -1);
        // Position 2 of the sign list is CCT-2025-1003, which the next screen shows as its
        // identifier.
        list.listView.performItemClick(null, 2, 2);
        PhysicalPaymentActivity detail = next(list, PhysicalPaymentActivity.class);
        assertEquals("CCT-2025-1003", text(detail.getWindow().getDecorView(), R.id.payment_identifier_content_textView));
        assertEquals(3, detail.tabLayout.getTabCount());
        // The Audit tab lists the order's audit trail.
        detail.viewPager.setCurrentItem(2);
        // The Audit fragment's view only exists once its page has been shown, so the await waits
        // for it after the page switch.
        await(() -> detail.auditFragment.getView() != null);
        ListView audit = (ListView) detail.auditFragment.getView();
        assertTrue(audit.getAdapter().getCount() > 0);
        assertNotNull(audit.getAdapter().getView(0, null, audit));

        detail.findViewById(R.id.payment_sign_payment_button).performClick();
        // The neutral button closes the prompt without signing, and the sign button can still be
        // used afterwards.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> true);
        detail.findViewById(R.id.payment_sign_payment_button).performClick();
        enter("Sign1234", DialogInterface.BUTTON_POSITIVE);
        // The detail screen finishes after a successful signature and hands its message back
        // through the result intent.
        await(detail::isFinishing);
        Intent result = shadowOf(detail).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The list shows the message the detail screen returns.
        shadowOf(list).receiveResult(new Intent(list, PhysicalPaymentActivity.class), Activity.RESULT_OK, result);
        await(() -> shows(list, result.getStringExtra("message")));
        list.reloadOrders();
        // 40 orders minus the one signed here leaves 39.
        await(() -> !list.refreshing && model().getNumberOfOrdersToBeSigned() == 39);

        PaymentListActivity send = list(PaymentListActivity.ListMode.SEND, -1);
        send.listView.performItemClick(null, 0, 0);
        PhysicalPaymentActivity sending = next(send, PhysicalPaymentActivity.class);
        sending.findViewById(R.id.payment_sign_payment_button).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(sending::isFinishing);
        assertEquals(send.getString(R.string.Payment_SuccessMessage_Sent), shadowOf(sending).getResultIntent().getStringExtra("message"));
        send.reloadOrders();
        // 4 orders at the start, plus 1003 signed above, minus the one sent here gives 4 again.
        await(() -> !send.refreshing && model().getNumberOfOrdersToBeSent() == 4);
    }

    @Test
    public void logicalPaymentShowsItsTransactions() {
        PaymentListActivity list = list(PaymentListActivity.ListMode.SIGN, -1);
        // Position 3 is an order that already carries one signature, which the Signatures tab
        // shows.
        list.listView.performItemClick(null, 3, 3);
        PhysicalPaymentActivity detail = next(list, PhysicalPaymentActivity.class);
        // The Signatures tab lists the signature the order already has.
        ListView signatures = (ListView) detail.signaturesFragment.getView();
        assertEquals(1, signatures.getAdapter().getCount());
        assertNotNull(signatures.getAdapter().getView(0, null, signatures));
        ListView payments = detail.paymentsFragment.listView;
        // The logical payments are fetched after the screen opens, so the await waits for the
        // first one before its row is clicked.
        await(() -> ((TbPayment) detail.order).getLogicalPayment(0) != null);
        payments.performItemClick(payments.getAdapter().getView(0, null, payments), 0, 0);
        LogicalPaymentActivity logical = next(detail, LogicalPaymentActivity.class);
        // The screen must list three transactions and have the first one loaded before a row is
        // clicked.
        await(() -> logical.transactionListView.getAdapter().getCount() == 3
                && logical.logicalPayment.getTransaction(0) != null);
        logical.transactionListView.performItemClick(logical.transactionListView.getAdapter().getView(0, null, logical.transactionListView), 0, 0);
        TransactionListActivity transaction = next(logical, TransactionListActivity.class);
        ListView rows = transaction.findViewById(R.id.transaction_listView);
        // The transaction screen's amount must equal the first transaction's formatted amount from
        // the model.
        assertEquals(logical.logicalPayment.getTransaction(0).getFormattedAmountWithOptionalCurrency(),
                text(rows.getAdapter().getView(0, null, rows), R.id.amount_content_textView));
    }

    // The first VEU bank's orders, once the bank has loaded them.
    private static PaymentListActivity veuList(int orders) {
        BankParameterListActivity banks = Robolectric.buildActivity(BankParameterListActivity.class).setup().get();
        // Waits for all three VEU banks and for no bank parameters still pending, so that clicking
        // row 0 opens a bank that is fully known.
        await(() -> model().getNumberOfVeuBanks() == 3 && !banks.hasPendingBankParameters());
        ListView bankList = banks.findViewById(R.id.payments_listView);
        bankList.performItemClick(null, 0, 0);
        PaymentListActivity list = next(banks, PaymentListActivity.class);
        // Returns only when the row count matches orders and the bank's last order is loaded, so
        // the callers can read every row.
        await(() -> list.adapter.getCount() == orders && model().getVeuBank(0).getOrder(orders - 1) != null);
        return list;
    }

    // Selects the rows, signs (or cancels) them with the signature password and waits for the message.
    private static void veuSign(PaymentListActivity list, int action, int message, int... rows) {
        // action is the menu item id, sign or cancel, and message is the string resource the list
        // must show afterwards; both actions use the same password prompt and its positive button.
        for (int row : rows) {
            longPress(list, row);
        }
        list.actionMode.getMenu().performIdentifierAction(action, 0);
        enter("Sign1234", DialogInterface.BUTTON_POSITIVE);
        await(() -> shows(list, list.getString(message)) && !list.refreshing);
    }

    @Test
    public void veuOrdersOfABankAreSignedAndCancelled() {
        PaymentListActivity list = veuList(4);
        // 1050 has Ben Kurz's signature and leaves with Anna's, the second it needs; 1060 needs two
        // and has none, so it stays and is no longer hers to sign.
        veuSign(list, R.id.sign, R.string.Files_SuccessMessage_VeuSign, 0, 3);
        // Of the two orders signed, 1050 leaves and 1060 stays, so 4 rows become 3, with 1060 now
        // at row 2.
        assertEquals(3, list.adapter.getCount());
        assertEquals("CCT-2025-1060", row(list, 2));
        assertFalse(model().getVeuBank(0).getOrder(2).isSignAllowed());
        // Cancelling rows 0 and 1 leaves only 1060.
        veuSign(list, R.id.cancel, R.string.Files_SuccessMessage_VeuStorno, 0, 1);
        assertEquals(1, list.adapter.getCount());

        // Ben Kurz's signature is the second one 1060 needs: it leaves the list.
        TestSession.createDatabase("secret12");
        TestSession.pair("ben.kurz");
        TestSession.registerSignatureKey("Sign1234");
        PaymentListActivity ben = veuList(1);
        // Signing a single order shows the Payment_ message, while the two-row signing above
        // showed the Files_ message.
        veuSign(ben, R.id.sign, R.string.Payment_SuccessMessage_VeuSign, 0);
        assertEquals(0, ben.adapter.getCount());
    }

    @Test
    public void cardReaderResultShowsOnTheList() throws Exception {
        // A POST to the bank's admin mark endpoint marks order 1005 for signing, and the server
        // must answer 200.
        HttpURLConnection mark = (HttpURLConnection) new URL(TestSession.url() + "/admin/mark?signable=order:1005").openConnection();
        mark.setRequestMethod("POST");
        assertEquals(200, mark.getResponseCode());
        // In LIST_CARD_READER mode no order index is passed; the screen loads the order that was
        // marked.
        Intent intent = new Intent().putExtra("paymentMode", PhysicalPaymentActivity.PaymentMode.LIST_CARD_READER);
        PhysicalPaymentActivity detail = Robolectric.buildActivity(PhysicalPaymentActivity.class, intent).setup().get();
        await(() -> detail.order != null);
        detail.findViewById(R.id.payment_sign_payment_button).performClick();
        enter("Sign1234", DialogInterface.BUTTON_POSITIVE);
        await(detail::isFinishing);
        // The screen stores its outcome in the cardReaderResult preference for the list to pick
        // up.
        assertEquals("signed", TbPreferences.stringForKey("cardReaderResult"));

        PaymentListActivity list = list(PaymentListActivity.ListMode.SIGN, -1);
        assertTrue(shows(list, list.getString(R.string.Payment_SuccessMessage_Sign)));
        // Opening the list shows the success message and empties the preference, so the message
        // appears only once.
        assertEquals("", TbPreferences.stringForKey("cardReaderResult"));
        assertEquals(39, list.adapter.getCount());
    }

    @Test
    public void cardReaderKeepsEveryPageOfTheMarkedOrder() throws Exception {
        // One order with 35 logical payments of 1.00 each, which adds up to the order amount of
        // 35.00.
        StringBuilder order = new StringBuilder("[order]\nlist=SIGN\nkind=payment\nfileId=1100\nfileIdentifier=CCT-2025-1100\n"
                + "orderType=CCT\ncreationTime=1769003600\nsignaturesRequired=1\namount=35.00\ncurrency=EUR\n");
        for (int i = 0; i < 35; i++) {
            order.append("[logicalPayment]\nlogicalPaymentId=").append(1100 + i).append("\namount=1.00\ncurrency=EUR\n");
        }
        TestSession.stopBank();
        TestSession.startBank(order.toString());
        TestSession.createDatabase("secret12");
        TestSession.pair("anna.berg");
        // Marks order 1100 through the bank object instead of the HTTP admin call used in the
        // previous test.
        assertTrue(TestSession.bank.mark("order", "1100"));
        Intent intent = new Intent().putExtra("paymentMode", PhysicalPaymentActivity.PaymentMode.LIST_CARD_READER);
        PhysicalPaymentActivity detail = Robolectric.buildActivity(PhysicalPaymentActivity.class, intent).setup().get();
        await(() -> detail.order != null);
        ListView payments = detail.paymentsFragment.listView;
        // The adapter reports all 35 rows before every logical payment has been fetched.
        assertEquals(35, payments.getAdapter().getCount());
        // Row 34 loads the second page; the first page stays.
        payments.getAdapter().getView(34, null, payments);
        await(() -> ((TbPayment) detail.order).getLogicalPayment(34) != null);
        // Fetching the later page must not drop logical payment 0, which belongs to the first
        // page.
        assertNotNull(((TbPayment) detail.order).getLogicalPayment(0));
    }

    // The message of the latest fatal error dialog.
    private static String fatalError() {
        // Waits for any alert dialog and returns the message that Robolectric recorded for the
        // latest one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void unfitOrdersAndLateAnswersShowErrorsWithoutCrashing() throws Exception {
        // A document among the first bank's VEU orders; a payment with 33 transactions.
        TestSession.stopBank();
        // The repeat(33) call appends 33 transaction sections, one for each transaction the
        // logical payment announces.
        TestSession.startBank(VEU_ORDER + "[order]\nlist=VEU\nbank=KUNDE1-HAUSBANK\nkind=document\nfileId=1061\n"
                + "fileIdentifier=FUL-2025-1061\norderType=FUL\ncreationTime=1769199000\nsignaturesRequired=2\n"
                + "[order]\nlist=SIGN\nkind=payment\nfileId=1101\nfileIdentifier=CCT-2025-1101\norderType=CCT\n"
                + "creationTime=1769003600\nsignaturesRequired=1\namount=33.00\ncurrency=EUR\n[logicalPayment]\n"
                + "logicalPaymentId=1201\namount=33.00\ncurrency=EUR\ntransactions=33\n"
                + "[transaction]\namount=1.00\ncurrency=EUR\nbeneficiary=Lieferant\n".repeat(33));
        TestSession.createDatabase("secret12");
        TestSession.pair("anna.berg");

        // A VEU_START answer that arrives after the bank list has closed.
        BankParameterListActivity closed = Robolectric.buildActivity(BankParameterListActivity.class).setup().destroy().get();
        closed.receivedResponseForRequest(SessionState.getCommunicator().createVeuStartOperation());
        // An intent without extras and no saved state leaves the screen with nothing to show, so
        // it reports the fatal error read below.
        Robolectric.buildActivity(LogicalPaymentActivity.class, new Intent()).setup();
        assertEquals("Could not get information neither from intent nor saved instance state.", fatalError());

        // The VEU document opens as an order; its payment screens report the missing payment.
        veuList(5);
        Intent veu = new Intent().putExtra("paymentMode", PhysicalPaymentActivity.PaymentMode.VEU).putExtra("bankParameterIndex", 0)
                .putExtra("physicalPaymentIndex", 4).putExtra("logicalPaymentIndex", 0).putExtra("transactionIndex", 0);
        PhysicalPaymentActivity document = Robolectric.buildActivity(PhysicalPaymentActivity.class, veu).setup().get();
        assertEquals("FUL-2025-1061", text(document.getWindow().getDecorView(), R.id.payment_identifier_content_textView));
        Robolectric.buildActivity(TransactionListActivity.class, veu).setup();
        // The transaction screen and the logical payment screen report the missing payment in
        // slightly different words.
        assertEquals("Could not retrieve payment.", fatalError());
        Robolectric.buildActivity(LogicalPaymentActivity.class, veu).setup();
        assertEquals("Couldn't retrieve payment.", fatalError());

        // A row reused for a transaction not fetched yet shows none of the one it showed before.
        assertTrue(TestSession.bank.mark("order", "1101"));
        Intent marked = new Intent().putExtra("paymentMode", PhysicalPaymentActivity.PaymentMode.LIST_CARD_READER);
        PhysicalPaymentActivity detail = Robolectric.buildActivity(PhysicalPaymentActivity.class, marked).setup().get();
        await(() -> detail.order != null);
        LogicalPaymentActivity logical = Robolectric.buildActivity(LogicalPaymentActivity.class,
                marked.putExtra("logicalPaymentIndex", 0)).setup().get();
        ListView rows = logical.transactionListView;
        rows.getAdapter().getView(0, null, rows);
        await(() -> logical.logicalPayment.getTransaction(0) != null);
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Lieferant", text(row, R.id.transaction_item_beneficiary_content_textView));
        // Passing the filled row back as convertView for position 32, which has not been fetched
        // yet, must clear the beneficiary rather than keep Lieferant.
        assertEquals("", text(rows.getAdapter().getView(32, row, rows), R.id.transaction_item_beneficiary_content_textView));
        // the page that row asked for arrives before the bank stops
        await(() -> logical.logicalPayment.getTransaction(32) != null);
    }

    @Test
    public void aSingleBalanceRequestsNoPageForTheSecondSlot() throws Exception {
        TestSession.stopBank();
        Path data = Files.createTempFile("bank-data", ".txt");
        // Writes a copy of the bank data with every currency=USD entry turned into currency=EUR,
        // so the model is expected to hold exactly one balance.
        Files.writeString(data, Files.readString(Paths.get("stubs/bank-data.txt")).replace("currency=USD", "currency=EUR"));
        TestSession.bank = BankServer.start(0, data.toString());
        // Points the app at the newly started server by setting the tembanking.server system
        // property to its URL.
        System.setProperty("tembanking.server", TestSession.url());
        TestSession.createDatabase("secret12");
        TestSession.pair("anna.berg");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        RecyclerView balances = dashboard.findViewById(R.id.recyclerView_balance);
        balances.measure(0, 0);
        balances.layout(0, 0, 1000, 400);
        // Waits for the single balance and for the client to have no requests left pending.
        await(() -> model().getNumberOfBalances() == 1 && SessionState.getCommunicator().getClient().pendingRequests.isEmpty());
        // Rebinding and laying out again makes the list draw once more; the client must still have
        // no pending requests, so nothing was asked for a second balance.
        balances.getAdapter().notifyDataSetChanged();
        balances.measure(0, 0);
        balances.layout(0, 0, 1000, 400);
        assertTrue(SessionState.getCommunicator().getClient().pendingRequests.isEmpty());
    }
}
