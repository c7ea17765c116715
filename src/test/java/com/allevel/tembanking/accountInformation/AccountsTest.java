/*
 * Robolectric tests of the account screens against the test bank server, with RECORDS appended to
 * its data file. Before each test the database is set up, the session is paired, locked and logged
 * in again, and the server versions are fetched. Each test then moves through the account list,
 * statements, transaction details and search by taps, with settle waiting for the lists to fill.
 * Row 3 of the account list is the account that RECORDS adds, and its booked statement opens
 * already expanded.
 */
package com.allevel.tembanking.accountInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.ui.accountInformation.AccountListActivity;
import com.allevel.tembanking.ui.accountInformation.AccountListListActivity;
import com.allevel.tembanking.ui.accountInformation.AccountStatementTransactionListActivity;
import com.allevel.tembanking.ui.main.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.session.SessionState;
import app.ui.guard.ThemeColors;

/**
 * A screen 2000dp high lets every row be laid out at once, so getChildAt(i) is row i and child
 * counts equal item counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AccountsTest {

    // An account after the data file's three: a booked statement with two transactions, an interim one
    // without a number with one.
    static final String RECORDS = "[account]\naccountId=90\naccountName=Projektkonto\ncurrency=EUR\nendBalance=-1234.50\n"
            + "endBalanceDate=1765843200\n"
            + "[statement]\nstatementId=91\nstatementNumber=12\nbookingDate=1765843200\nendBalance=-1234.50\ncurrency=EUR\n"
            + "[statementTransaction]\ntransactionId=92\nbookingDate=1765843200\nvalueDate=1765756800\n"
            + "purpose=Miete Dezember\ncounterpartName=Hausverwaltung Ost\ncounterpartBankName=Ostbank\n"
            + "counterpartBic=OSTBDE33XXX\ncounterpartIban=DE89370400440532013000\neref=E2E-92\nmoney=-950.00 EUR\n"
            + "[statementTransaction]\ntransactionId=93\npurpose=Zinsen\nmoney=12.00 EUR\n"
            + "[statement]\nstatementId=94\ncurrency=EUR\ntotalAmount=40.00\ninterim=1\n"
            + "[statementTransaction]\ntransactionId=95\npurpose=Miete Stellplatz\nmoney=40.00 EUR\n";

    /**
     * createDatabase resets static session state first. After pairing, lock and login take the
     * session through LoginActivity as after going to the background, and the versions call must
     * answer null, that is succeed.
     */
    @Before
    public void login() throws Exception {
        TestSession.createDatabase("secret12");
        TestSession.startBank(RECORDS);
        TestSession.pair("anna.berg");
        TestSession.lock();
        TestSession.login("secret12");
        // The server versions, as the setup's last screen fetches them.
        assertEquals(null, TestSession.send(SessionState.getCommunicator().createVersionOperation("tembanking App Android")));
    }

    /**
     * This also clears tembanking.server, so the next test starts its own bank.
     */
    @After
    public void stop() {
        TestSession.stopBank();
    }

    // Waits for the condition while the main looper's clock runs, so that the views lay out.
    static void settle(BooleanSupplier condition) {
        // idleFor moves the main looper's clock by 20 ms on each check, so posted and delayed work
        // such as layout runs between checks.
        TestSession.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /**
     * The generic findViewById lets the result be taken as a TextView without a cast.
     */
    static TextView text(View parent, int id) {
        return parent.findViewById(id);
    }

    static ListView accounts(AccountListListActivity list) {
        ListView accounts = list.findViewById(R.id.accounts_listView);
        // Four rows: the data file's three accounts, plus the one from RECORDS at index 3.
        settle(() -> accounts.getChildCount() == 4);
        return accounts;
    }

    // The test account's statements, opened from the account list, with the first one's transactions.
    static ExpandableListView statements(AccountListListActivity list) {
        ListView accounts = accounts(list);
        // Opens the account from RECORDS.
        accounts.performItemClick(accounts.getChildAt(3), 3, 0);
        ExpandableListView groups = TestSession.next(list, AccountListActivity.class).findViewById(R.id.expandableListView);
        // Five children: the account header, the booked statement group with its two transactions,
        // and the collapsed interim group. The visible amount on child 2 shows that the
        // transactions have been filled in.
        settle(() -> groups.getChildCount() == 5
                && text(groups.getChildAt(2), R.id.account_statement_transaction_amount_textView).getVisibility() == View.VISIBLE);
        return groups;
    }

    @Test
    public void dashboardAndDrawerOpenTheAccountList() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.textViewAllAcounts).performClick();
        AccountListListActivity list = TestSession.next(dashboard, AccountListListActivity.class);
        View row = accounts(list).getChildAt(3);
        assertEquals("Projektkonto", text(row, R.id.account_identifier_textView).getText().toString());
        // An endBalance of -1234.50 is shown with a grouping comma and two decimals, and a
        // negative balance is shown in errorColor.
        assertEquals("-1,234.50 EUR", text(row, R.id.account_end_balance_textView).getText().toString());
        assertEquals(ThemeColors.errorColor, text(row, R.id.account_end_balance_textView).getCurrentTextColor());
        assertFalse(text(row, R.id.account_end_balance_date_textView).getText().toString().isEmpty());
        // Accounts exist, so the empty-state title is INVISIBLE and still keeps its space.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.account_list_emptyState_title_textView).getVisibility());

        ((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_list_account, 0);
        // The drawer entry opens the account list again, even from that same screen.
        TestSession.next(list, AccountListListActivity.class);
    }

    @Test
    public void statementsShowTheirTransactions() {
        ExpandableListView groups = statements(Robolectric.buildActivity(AccountListListActivity.class).setup().get());
        assertEquals("Projektkonto", text(groups.getChildAt(0), R.id.account_name_textView).getText().toString());
        assertEquals("-1,234.50 EUR", text(groups.getChildAt(1), R.id.account_statement_balance_textView).getText().toString());
        assertEquals("Hausverwaltung Ost", text(groups.getChildAt(2), R.id.account_statement_transaction_counterpart_textView).getText().toString());
        assertEquals("-950.00 EUR", text(groups.getChildAt(2), R.id.account_statement_transaction_amount_textView).getText().toString());
        assertEquals("Zinsen", text(groups.getChildAt(3), R.id.account_statement_transaction_counterpart_textView).getText().toString());
        // The interim statement has no number and no booking date; its row shows the interim label
        // where a date would go and its totalAmount as the balance.
        assertEquals(groups.getContext().getString(R.string.AccountStatement_InterimStatement),
                text(groups.getChildAt(4), R.id.account_statement_date_textView).getText().toString());
        assertEquals("40.00 EUR", text(groups.getChildAt(4), R.id.account_statement_balance_textView).getText().toString());
        // Expanding group 1, the interim statement, adds its single transaction as child 5.
        groups.expandGroup(1);
        settle(() -> groups.getChildCount() == 6
                && text(groups.getChildAt(5), R.id.account_statement_transaction_amount_textView).getVisibility() == View.VISIBLE);
        assertEquals("Miete Stellplatz", text(groups.getChildAt(5), R.id.account_statement_transaction_counterpart_textView).getText().toString());
    }

    @Test
    public void transactionShowsItsDetails() {
        AccountListListActivity list = Robolectric.buildActivity(AccountListListActivity.class).setup().get();
        ExpandableListView groups = statements(list);
        // Taps the first booked transaction, the one with full counterpart data.
        groups.performItemClick(groups.getChildAt(2), 2, 0);
        ListView rows = TestSession.next((AccountListActivity) groups.getContext(), AccountStatementTransactionListActivity.class)
                .findViewById(R.id.statementTransaction_listView);
        // Four detail rows; this test checks amount, counterpart and purpose, rows 0 to 2.
        settle(() -> rows.getChildCount() == 4);
        assertEquals("-950.00 EUR", text(rows.getChildAt(0), R.id.amount_content_textView).getText().toString());
        View counterpart = rows.getChildAt(1);
        assertEquals("Hausverwaltung Ost", text(counterpart, R.id.beneficiaryPayer_content_textView).getText().toString());
        assertEquals("Ostbank", text(counterpart, R.id.counterpartBank_content_textView).getText().toString());
        assertEquals("OSTBDE33XXX", text(counterpart, R.id.counterpartBic_content_textView).getText().toString());
        assertEquals("E2E-92", text(counterpart, R.id.eref_content_textView).getText().toString());
        // The record has no ultimate counterpart, so that block is GONE.
        assertEquals(View.GONE, counterpart.findViewById(R.id.counterpartUltimate_relativeLayout).getVisibility());
        assertEquals("Miete Dezember", text(rows.getChildAt(2), R.id.purpose_content_textView).getText().toString());
    }

    @Test
    public void searchFindsTransactionsAndClosingShowsTheStatements() {
        ExpandableListView groups = statements(Robolectric.buildActivity(AccountListListActivity.class).setup().get());
        AccountListActivity account = (AccountListActivity) groups.getContext();
        Toolbar toolbar = account.findViewById(R.id.toolbar);
        // The toolbar menu is inflated after the screen starts, so the test waits for the search
        // item.
        settle(() -> toolbar.getMenu().findItem(R.id.search) != null);
        MenuItem search = toolbar.getMenu().findItem(R.id.search);
        search.expandActionView();
        // Submitting "miete" finds both rent transactions, one in the booked and one in the
        // interim statement, so the match ignores case and spans statements; the booked one comes
        // first.
        account.searchView.setQuery("miete", true);
        ListView hits = account.findViewById(R.id.searchResult_listView);
        settle(() -> hits.getChildCount() == 2);
        assertEquals("Hausverwaltung Ost", text(hits.getChildAt(0), R.id.account_statement_transaction_counterpart_textView).getText().toString());
        hits.performItemClick(hits.getChildAt(0), 0, 0);
        ListView rows = TestSession.next(account, AccountStatementTransactionListActivity.class).findViewById(R.id.statementTransaction_listView);
        settle(() -> rows.getChildCount() == 4);
        assertEquals("Miete Dezember", text(rows.getChildAt(2), R.id.purpose_content_textView).getText().toString());

        // Closing the search while hits are shown hides them; the statements take taps again.
        search.collapseActionView();
        settle(() -> hits.getVisibility() == View.GONE);
        // Child 2 is still the first booked transaction.
        groups.performItemClick(groups.getChildAt(2), 2, 0);
        TestSession.next(account, AccountStatementTransactionListActivity.class);

        search.expandActionView();
        account.searchView.setQuery("nichts", true);
        // A query without hits still shows the hits list, empty, together with the empty-state
        // description.
        settle(() -> hits.getVisibility() == View.VISIBLE && hits.getChildCount() == 0);
        assertEquals(View.VISIBLE, account.findViewById(R.id.payment_list_emptyState_description_textView).getVisibility());
        search.collapseActionView();
        // Collapsing the search brings the statements back at once, without settle.
        assertEquals(View.VISIBLE, groups.getVisibility());
    }

    @Test
    public void accountScreenWithoutAnAccountOpensEmpty() {
        // Opened without an account index, the screen shows no account name and no statements.
        ExpandableListView groups = Robolectric.buildActivity(AccountListActivity.class).setup().get().findViewById(R.id.expandableListView);
        // Only the header is laid out, and its name is empty.
        settle(() -> groups.getChildCount() == 1);
        assertEquals("", text(groups.getChildAt(0), R.id.account_name_textView).getText().toString());
    }

    @Test
    public void statementNotLoadedYetExpands() {
        AccountListListActivity list = Robolectric.buildActivity(AccountListListActivity.class).setup().get();
        ListView accounts = accounts(list);
        // Only the first of the test account's two statements is loaded, and then the bank is out of reach.
        assertEquals(null, TestSession.send(SessionState.getCommunicator().createGetAccountStatementsOperation(
                SessionState.getCommunicator().getModel().getAccount(3), 1, 0, true)));
        // With the bank stopped, the second statement can't be fetched; the account screen still
        // opens, and settle waits for its dialog.
        TestSession.bank.stop();
        accounts.performItemClick(accounts.getChildAt(3), 3, 0);
        AccountListActivity account = TestSession.next(list, AccountListActivity.class);
        ExpandableListView groups = account.findViewById(R.id.expandableListView);
        settle(() -> account.dialog != null);
        // The statement that was never loaded still expands.
        groups.expandGroup(1);
        settle(() -> groups.getChildCount() == 5);
        assertTrue(groups.isGroupExpanded(1));
    }

    @Test
    public void accountRowNotLoadedYetShowsNoOtherAccount() {
        AccountListListActivity list = Robolectric.buildActivity(AccountListListActivity.class).setup().get();
        ListView accounts = accounts(list);
        // The model counts the four accounts again but holds only the first, as in a list longer than a page.
        SessionState.getCommunicator().getModel().clearAccounts();
        // The arguments 1 and 0 ask for one account from the start, so only index 0 is filled.
        assertEquals(null, TestSession.send(SessionState.getCommunicator().createGetAccountsOperation(1, 0)));
        // Asks the adapter directly for row 1, reusing the row on screen as convertView; with no
        // account loaded there, the row's texts come back empty.
        View row = list.accountAdapter.getView(1, accounts.getChildAt(1), accounts);
        assertEquals("", text(row, R.id.account_identifier_textView).getText().toString());
        assertEquals("", text(row, R.id.account_end_balance_textView).getText().toString());
        // the page that row asked for arrives before the bank stops
        settle(() -> SessionState.getCommunicator().getModel().getAccount(1) != null);
    }
}
