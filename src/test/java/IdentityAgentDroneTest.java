import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IdentityAgentDroneTest {

    private static final String SUCCESS = "JavaScript: success()";
    private static final String FAILURE = "JavaScript: failure()";

    private File gemAuth;
    private IdentityAgentDrone drone;

    @Before
    public void setUp() throws Exception {
        Output.capture();
        gemAuth = File.createTempFile("gemauth", ".txt");
        gemAuth.deleteOnExit();
        System.setProperty("gemauth.file", gemAuth.getPath());
    }

    @After
    public void tearDown() {
        Output.release();
    }

    /** Runs the applet in the host on a thread of its own, as it may wait for the PIN. */
    private Thread start(final String allowError, final String pinAttempts) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    drone = (IdentityAgentDrone) AppletHost.open("IdentityAgentDrone", new String[] {
                        "AllowError=" + allowError, "PinAttempts=" + pinAttempts,
                        "cmdSuccess=success()", "cmdFailure=failure()"});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void login(String gemAuthState, String allowError, String pinAttempts) throws Exception {
        Files.write(gemAuth.toPath(), gemAuthState.getBytes());
        finish(start(allowError, pinAttempts));
    }

    /** Fails when the applet's start is still waiting, for instance on a PIN window. */
    private void finish(Thread thread) throws InterruptedException {
        thread.join(10000);
        assertFalse("start did not return", thread.isAlive());
    }

    @Test
    public void gemAuthTicketRunsCmdSuccess() throws Exception {
        login("TICKET-1\n0\n", "101,exception", "3");
        assertTrue(Output.text(), Output.text().contains(SUCCESS));
        assertEquals("TICKET-1", drone.getTokenID());
        assertEquals("_", drone.getLoginMode());
    }

    @Test
    public void gemAuthFailuresWithoutCertificateLogin() throws Exception {
        login("\n0\n", "101,exception", "3");
        assertTrue("no ticket", Output.text().contains(FAILURE));

        Output.capture();
        login("TICKET-2\n102\n", "101,exception", "3");
        assertTrue("error not in AllowError", Output.text().contains(SUCCESS));
        assertEquals("TICKET-2", drone.getTokenID());

        Output.capture();
        System.clearProperty("gemauth.file");
        login("", "101", "3");
        assertTrue("GemAuth missing", Output.text().contains(FAILURE));
    }
}
