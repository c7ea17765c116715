/*
 * Runs the operations built by TembankingComm against a BankServer on a loopback port, filled from
 * a data file, each sent through the client's performRequest so its result can be read right
 * after. setUp sets the app context, creates an encrypted database, starts the server and takes
 * the model from a new TembankingComm; tearDown stops the server. pair runs the full pairing
 * sequence the tests build on. The tests then check what the model persists, the paging and
 * signing of orders, and the refusal of damaged answers.
 */
package com.allevel.tembanking.tlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TbApplication;
import com.allevel.tembanking.tlib.TembankingComm.EvaluationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import bankstub.BankServer;

// The native operations against the bank server stand-in (stubs/bankstub) on the loopback address.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebserviceOperationTest {

    private BankServer server;
    private TembankingComm comm;
    private Tembanking model;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The later check of a localized error message reads its string through this static
        // context.
        TbApplication.context = context;
        EncryptedDatabase.init(context.getCacheDir().getAbsolutePath(), context.getFilesDir().getAbsolutePath());
        EncryptedDatabase.create("1234", "salt");
        // Port 0 lets the system pick a free port; server.port() gives the one actually used in
        // the URLs.
        server = BankServer.start(0, "stubs/bank-data.txt");
        comm = new TembankingComm();
        model = comm.getModel();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // HttpRequestManager's own request path, on this thread.
    private EvaluationResult send(WebserviceOperation op) {
        // The evaluation result is read right after this call, so the request has completed on
        // this thread by the time it returns.
        comm.getClient().performRequest(op, null, -1);
        return op.getEvaluationResult();
    }

    private void pair() throws Exception {
        assertEquals(EvaluationResult.CONFIRM_OK, send(comm.createPairingOperation(
                "anna.berg", "http://127.0.0.1:" + server.port(), "Pixel", "Google")));
        assertEquals(Tembanking.PairingStatus.PAIRING_KEYS_EXCHANGED, model.getPairingStatus());
        // The key hash is five groups of four upper-case hex digits separated by single spaces.
        assertTrue(model.getPairingKeyHash().matches("([0-9A-F]{4} ){4}[0-9A-F]{4}"));
        // The first acknowledgement is refused because the bank has not confirmed yet;
        // server.confirm returns 1 for the user, and the second acknowledgement succeeds.
        assertEquals(EvaluationResult.CONFIRM_ERROR_ACK_PAIRING, send(comm.createAcknowledgePairingOperation()));
        assertEquals(1, server.confirm("anna.berg"));
        assertEquals(EvaluationResult.CONFIRM_OK, send(comm.createAcknowledgePairingOperation()));
        // The signature key is created locally first; registering it with the bank is what leads
        // to PAIRED_WITH_SIGN_KEY.
        assertTrue(EncryptedDatabase.generateSignatureKey("Sign1234"));
        assertEquals(EvaluationResult.CONFIRM_OK, send(comm.createRegisterSignatureKeyOperation()));
    }

    @Test
    public void pairingIsConfirmedByTheBankAndPersisted() throws Exception {
        pair();
        // Lock, unlock and a fresh TembankingComm whose model loads from the database show that
        // the pairing data was persisted, not only held in memory.
        EncryptedDatabase.lock();
        EncryptedDatabase.unlock("1234", "salt");
        Tembanking reloaded = new TembankingComm().getModel();
        assertTrue(reloaded.load());
        assertEquals(Tembanking.PairingStatus.PAIRED_WITH_SIGN_KEY, reloaded.getPairingStatus());
        assertEquals("http://127.0.0.1:" + server.port() + "/fiku/webservice-api/", reloaded.getUrl());
        assertEquals("anna.berg", reloaded.getUser());
        assertEquals(Tembanking.AppMode.MOBILE_ACCOUNT_STATEMENTS_AND_SIGNATURE_AND_PAYMENT_LIST, reloaded.getAppMode());
        // These values come from the bank's data during pairing, not from the test.
        assertEquals(8, reloaded.getPwdMinLength());
        assertEquals("+49 30 1234567 (0,14 EUR/Min.)", reloaded.getSupportPhoneWithCharges());
    }

    @Test
    public void ordersArePagedThenSignedAndSent() throws Exception {
        pair();
        // A page of 32 from offset 0 fills rows 0 to 31, so row 32 is null until the second page
        // is fetched with offset 32; the total is above 32, so two pages are needed.
        assertEquals(EvaluationResult.CONFIRM_OK, send(comm.createGetOrdersOperation(Tembanking.OrderList.SIGN, 32, 0, true)));
        int total = model.getNumberOfOrdersToBeSigned();
        assertTrue(total > 32);
        assertNotNull(model.getOrderToBeSigned(31));
        assertNull(model.getOrderToBeSigned(32));
        assertEquals(EvaluationResult.CONFIRM_OK, send(comm.createGetOrdersOperation(Tembanking.OrderList.SIGN, 32, 32, true)));
        // After the second page the last row, total - 1, is present.
        assertNotNull(model.getOrderToBeSigned(total - 1));

        // Selected rows come back in row order, as SigningActionMode signs them.
        model.selectOrderToBeSigned(2);
        // Selecting row 2 and then row 0 still puts row 0 first in the selected array.
        model.selectOrderToBeSigned(0);
        assertEquals(2, model.getSelectedOrdersToBeSignedCount());
        TbOrder order = model.getSelectedOrdersToBeSigned()[0];
        assertEquals(model.getOrderToBeSigned(0).getFileId(), order.getFileId());
        assertEquals(EvaluationResult.CONFIRM_OK, send(comm.createMarkForSigningOperation(order)));
        assertTrue(order.isMarked());
        // A wrong signature password fails and counts one attempt; the right one signs, and the
        // signature is then accepted by the bank.
        assertFalse(order.signWithSignatureKey("wrong"));
        assertEquals(1, EncryptedDatabase.getSignPwdCount());
        assertTrue(order.signWithSignatureKey("Sign1234"));
        assertEquals(EvaluationResult.CONFIRM_OK, send(comm.createSendSignatureOperation(order, false)));

        // A key that the bank does not know signs badly.
        TbOrder other = model.getOrderToBeSigned(1);
        assertEquals(EvaluationResult.CONFIRM_OK, send(comm.createMarkForSigningOperation(other)));
        // This newly generated key has not been registered with the bank, so the signature it
        // makes is answered with CONFIRM_ERROR_SIGNATURE.
        EncryptedDatabase.generateSignatureKey("Sign1234");
        assertTrue(other.signWithSignatureKey("Sign1234"));
        assertEquals(EvaluationResult.CONFIRM_ERROR_SIGNATURE, send(comm.createSendSignatureOperation(other, false)));

        // An order that is not ready to be sent: the user reads why in words.
        EvaluationResult refused = send(comm.createSendOrderOperation(other));
        assertEquals(EvaluationResult.CONFIRM_ERROR_SEND_PAYMENT, refused);
        // getLocalizedDescription gives the app's string resource for this result, the text the
        // user reads.
        assertEquals(TbApplication.context.getString(R.string.TbClient_confirmSendPaymentError), refused.getLocalizedDescription());
    }

    @Test
    public void brokenAnswersAreRefused() throws Exception {
        pair();
        // breakNext damages only the next answer: a broken body gives PARSE_FAILURE, a broken
        // signature AUTH_SIGNATURE_FAILURE, and the third request, answered normally, succeeds.
        server.breakNext("body");
        assertEquals(EvaluationResult.PARSE_FAILURE, send(comm.createGetOrderCountsOperation(true, true)));
        server.breakNext("signature");
        assertEquals(EvaluationResult.AUTH_SIGNATURE_FAILURE, send(comm.createGetOrderCountsOperation(true, true)));
        assertEquals(EvaluationResult.CONFIRM_OK, send(comm.createGetOrderCountsOperation(true, true)));
        // Only the valid answer sets the counts in the model.
        assertTrue(model.getCountSignAllowed() > 0);
    }
}
