package app.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TembankingComm;
import com.allevel.tembanking.tlib.WebserviceOperation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.session.SessionState;

// The client's failure rule that the key-comparison polling rests on: after a failure, later
// failures are reported only once resume() has forgotten it; while paused, nothing is sent.
@RunWith(RobolectricTestRunner.class)
public class HttpRequestManagerTest {

    private final int[] errors = new int[1];

    @After
    public void tearDown() {
        TestSession.stopBank();
    }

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

    @Test
    public void unacceptedPollsAreReportedAgainOnlyAfterResume() throws Exception {
        TestSession.startBank();
        TestSession.createDatabase("secret12");
        TembankingComm comm = SessionState.getCommunicator();
        assertNull(TestSession.send(comm.createPairingOperation("anna.berg", TestSession.url(), "Pixel", "Google")));
        final HttpRequestManager client = comm.getClient();

        poll(client);
        TestSession.await(() -> errors[0] == 1);
        poll(client);
        TestSession.await(() -> client.pendingRequests.isEmpty());
        assertEquals(1, errors[0]);

        client.pause();
        poll(client);
        assertTrue(client.pendingRequests.isEmpty());

        client.resume();
        poll(client);
        TestSession.await(() -> errors[0] == 2);
    }
}
