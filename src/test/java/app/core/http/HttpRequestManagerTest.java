/*
 * Robolectric tests of HttpRequestManager against the test bank server: each test pairs a session,
 * submits acknowledge-pairing operations through poll, and checks either the error count or the
 * client's connections map. Racing takes the place of that map, so a second thread runs exactly
 * while the client records a request.
 */
package app.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TembankingComm;
import com.allevel.tembanking.tlib.WebserviceOperation;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.session.SessionState;

// The client's failure rule that the key-comparison polling rests on: after a failure, later
// failures are reported only once resume() has forgotten it; while paused, nothing is sent. And
// its record of ongoing requests under two threads at once.
@RunWith(RobolectricTestRunner.class)
public class HttpRequestManagerTest {

    /**
     * Counts errorForRequest calls from every poll in one test; it is an array so the anonymous
     * receiver can add to it, and JUnit's fresh instance per test starts it at 0.
     */
    private final int[] errors = new int[1];

    @After
    public void tearDown() {
        TestSession.stopBank();
    }

    /**
     * Submits without waiting, so callers must await the effect; success is ignored and only
     * failures count.
     */
    private WebserviceOperation poll(HttpRequestManager client) {
        WebserviceOperation operation = SessionState.getCommunicator().createAcknowledgePairingOperation();
        operation.receiver = new TbResponseReceiver() {
            public void errorForRequest(WebserviceOperation request, String title, String message) {
                errors[0]++;
            }

            public void receivedResponseForRequest(WebserviceOperation request) {
            }
        };
        client.submit(operation);
        return operation;
    }

    // Ongoing requests that, when the client records an operation's opened connection (or else its
    // pending mark), first run the step once on another thread and give it up to 0.5 s.
    private static class Racing extends HashMap<WebserviceOperation, HttpURLConnection> {
        private final boolean opened;
        private Runnable step;
        volatile Thread thread;
        volatile int marks;
        volatile int opens;

        Racing(boolean opened, Runnable step) {
            this.opened = opened;
            this.step = step;
        }

        @Override
        public HttpURLConnection put(WebserviceOperation operation, HttpURLConnection connection) {
            // Fires once, on the first put of the chosen kind, because step is cleared before the
            // thread starts; join(500) lets the step finish before the client's own put goes on,
            // while a step that waits on this thread delays it by at most 0.5 s.
            if ((connection != null) == opened && step != null) {
                thread = new Thread(step);
                step = null;
                thread.start();
                try {
                    thread.join(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            HttpURLConnection previous = super.put(operation, connection);
            if (connection == null) {
                marks++;
            } else {
                opens++;
            }
            return previous;
        }
    }

    /**
     * Pairing must answer null, that is succeed, before the session's client is handed back.
     */
    private HttpRequestManager pairedClient() throws Exception {
        TestSession.startBank();
        TestSession.createDatabase("secret12");
        TembankingComm comm = SessionState.getCommunicator();
        assertNull(TestSession.send(comm.createPairingOperation("anna.berg", TestSession.url(), "Pixel", "Google")));
        return comm.getClient();
    }

    @Test
    public void theSameOperationSubmittedFromTwoThreadsIsSentOnce() throws Exception {
        HttpRequestManager client = pairedClient();
        // The second poll runs inside the first one's pending-mark put; one recorded mark means
        // the client did not record a second pending request.
        Racing racing = new Racing(false, () -> poll(client));
        client.connections = racing;
        poll(client);
        TestSession.await(() -> !racing.thread.isAlive());
        assertEquals(1, racing.marks);
    }

    @Test
    public void cancelAllWhileAConnectionOpensLeavesNoOngoingRequest() throws Exception {
        HttpRequestManager client = pairedClient();
        // cancelAll runs just before the opened connection is stored; once that store has happened
        // and the step has ended, the map must hold no entry for the cancelled request.
        Racing racing = new Racing(true, client::cancelAll);
        client.connections = racing;
        poll(client);
        TestSession.await(() -> racing.opens == 1 && !racing.thread.isAlive());
        assertTrue(racing.isEmpty());
    }

    @Test
    public void unacceptedPollsAreReportedAgainOnlyAfterResume() throws Exception {
        // There is no bank.confirm here, unlike in TestSession.pair, so the acknowledge polls
        // fail.
        TestSession.startBank();
        TestSession.createDatabase("secret12");
        TembankingComm comm = SessionState.getCommunicator();
        assertNull(TestSession.send(comm.createPairingOperation("anna.berg", TestSession.url(), "Pixel", "Google")));
        final HttpRequestManager client = comm.getClient();

        poll(client);
        TestSession.await(() -> errors[0] == 1);
        // A second failure right after the first is not reported: errors stays 1 once nothing is
        // pending.
        poll(client);
        TestSession.await(() -> client.pendingRequests.isEmpty());
        assertEquals(1, errors[0]);

        // While paused, submit leaves nothing pending.
        client.pause();
        poll(client);
        assertTrue(client.pendingRequests.isEmpty());

        // resume forgets the earlier failure, so the next failing poll is reported again.
        client.resume();
        poll(client);
        TestSession.await(() -> errors[0] == 2);
    }
}
