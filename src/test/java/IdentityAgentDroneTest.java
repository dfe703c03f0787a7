/*
 * Tests the IdentityAgentDrone applet against a GATicket state file and a card directory that
 * holds a certificate and a PIN. Each test opens the applet through AppletHost on a daemon thread
 * and reads the page scripts it ran from captured standard output. Where a PIN is needed, the test
 * finds the visible PinWindow and answers it through the system event queue while start waits.
 * Afterwards, finish checks that start returned within ten seconds. The assertions check which of
 * cmdSuccess or cmdFailure ran, and the token ID and login mode the applet reports.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IdentityAgentDroneTest {

    /**
     * JSObject.eval prints each script behind "JavaScript: ", and start passes these commands as
     * cmdSuccess and cmdFailure, so these are the lines a test looks for.
     */
    private static final String SUCCESS = "JavaScript: success()";
    private static final String FAILURE = "JavaScript: failure()";
    /**
     * Written as the card's certificate file; the certificate login test expects these exact bytes
     * back, Base64-encoded, as the third field of the token ID.
     */
    private static final byte[] CERTIFICATE = {48, -126, 1, 10, 2, -1, 0, 35};

    private File gemAuth;
    private File card;
    private IdentityAgentDrone drone;

    @Before
    public void setUp() throws Exception {
        // Capture starts before the applet prints anything, so Output.text holds only this test's
        // output.
        Output.capture();
        gemAuth = File.createTempFile("gemauth", ".txt");
        gemAuth.deleteOnExit();
        // GATicket reads this property in its constructor, so a test that clears it makes that
        // constructor throw.
        System.setProperty("gemauth.file", gemAuth.getPath());
        // The environment variable must be set; without it new File(null) throws
        // NullPointerException before any test runs.
        card = new File(System.getenv("NHS_CARD_DIR"));
        card.mkdirs();
        Files.write(new File(card, "certificate").toPath(), CERTIFICATE);
        // The stored PIN; tests that answer "1234" expect the login to succeed, and other answers
        // count as wrong attempts.
        Files.write(new File(card, "pin").toPath(), "1234\n".getBytes());
    }

    @After
    public void tearDown() {
        // Restores the real System.out so that output after the test is not lost in a dead buffer.
        Output.release();
    }

    /** Runs the applet in the host on a thread of its own, as it may wait for the PIN. */
    private Thread start(final String allowError, final String pinAttempts) {
        // AppletHost.open calls init and start on the calling thread, and start may block on the
        // PIN window, so it runs here while the test thread answers the window.
        Thread thread = new Thread() {
            public void run() {
                try {
                    // drone is set only once open returns, so tests read it only after finish has
                    // seen the thread end.
                    drone = (IdentityAgentDrone) AppletHost.open("IdentityAgentDrone", new String[] {
                        "AllowError=" + allowError, "PinAttempts=" + pinAttempts,
                        "cmdSuccess=success()", "cmdFailure=failure()"});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // As a daemon, a thread left blocked on a PIN window does not keep the JVM alive after the
        // tests.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void login(String gemAuthState, String allowError, String pinAttempts) throws Exception {
        // The state is written before start so the applet sees it when it asks GATicket during
        // start.
        Files.write(gemAuth.toPath(), gemAuthState.getBytes());
        finish(start(allowError, pinAttempts));
    }

    /** Fails when the applet's start is still waiting, for instance on a PIN window. */
    private void finish(Thread thread) throws InterruptedException {
        // Waits at most 10 s; if start is still blocked after that, isAlive stays true and the
        // assertion fails.
        thread.join(10000);
        assertFalse("start did not return", thread.isAlive());
    }

    private static PinWindow waitForPinWindow() throws InterruptedException {
        // Polls at most 200 times every 25 ms, so about 5 s, before failing.
        for (int i = 0; i < 200; i++) {
            Frame[] frames = Frame.getFrames();
            for (int j = 0; j < frames.length; j++) {
                // Only visible windows count, so a window that was already answered and hidden is
                // not returned again.
                if (frames[j] instanceof PinWindow && frames[j].isVisible()) {
                    return (PinWindow) frames[j];
                }
            }
            Thread.sleep(25);
        }
        fail("no PIN window");
        // fail throws AssertionError; this return only satisfies the method's return type.
        return null;
    }

    /** Types the PIN into the window's field and presses Enter, or closes the window. */
    private static void answer(PinWindow window, String pin) throws InterruptedException {
        // Events posted here are dispatched on the AWT event thread, as real user input would be.
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        if (pin == null) {
            // A null PIN acts as the user closing the window.
            queue.postEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        } else {
            Component[] components = window.getComponents();
            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof TextField) {
                    ((TextField) components[i]).setText(pin);
                    // Sets the text and then sends an action event, as pressing Enter in the field
                    // would.
                    queue.postEvent(new ActionEvent(components[i], ActionEvent.ACTION_PERFORMED, pin));
                }
            }
        }
        // Waits up to 5 s for the window to hide, so a following waitForPinWindow finds the next
        // window and not this one.
        for (int i = 0; i < 200 && window.isVisible(); i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void gemAuthTicketRunsCmdSuccess() throws Exception {
        // The file holds ticket TICKET-1 with error 0, and the test expects success with that
        // ticket as the token ID and login mode "_".
        login("TICKET-1\n0\n", "101,exception", "3");
        assertTrue(Output.text(), Output.text().contains(SUCCESS));
        assertEquals("TICKET-1", drone.getTokenID());
        assertEquals("_", drone.getLoginMode());
    }

    @Test
    public void gemAuthFailuresWithoutCertificateLogin() throws Exception {
        // An empty ticket line must run cmdFailure.
        login("\n0\n", "101,exception", "3");
        assertTrue("no ticket", Output.text().contains(FAILURE));

        Output.capture();
        // Error 102 is not in AllowError "101,exception", and the test expects the ticket to be
        // used anyway.
        login("TICKET-2\n102\n", "101,exception", "3");
        assertTrue("error not in AllowError", Output.text().contains(SUCCESS));
        assertEquals("TICKET-2", drone.getTokenID());

        Output.capture();
        // With the property cleared, the GATicket constructor throws; since AllowError "101" lacks
        // "exception", failure is expected.
        System.clearProperty("gemauth.file");
        login("", "101", "3");
        assertTrue("GemAuth missing", Output.text().contains(FAILURE));
    }

    @Test
    public void certificateLoginSignsTheNonce() throws Exception {
        // Error 100004 is listed in AllowError, and the test expects a certificate login with a
        // PIN window.
        Files.write(gemAuth.toPath(), "TICKET-3\n100004\n".getBytes());
        // Rounds down to whole seconds because the nonce has only second precision, e.g.
        // 12,345,678 ms becomes 12,345,000.
        long before = System.currentTimeMillis() / 1000 * 1000;
        Thread thread = start("100004, exception", "2");
        answer(waitForPinWindow(), "1234");
        finish(thread);

        assertTrue(Output.text(), Output.text().contains(SUCCESS));
        assertEquals("_certificate", drone.getLoginMode());
        // The token ID is nonce, signature and certificate, joined by '#'.
        String[] fields = drone.getTokenID().split("#");
        assertEquals(3, fields.length);
        String nonce = fields[0];
        assertTrue(nonce, nonce.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long signed = utc.parse(nonce).getTime();
        assertTrue(nonce, signed >= before && signed <= System.currentTimeMillis());

        // The expected signature XORs each nonce byte with the PIN character at i % 4; e.g. bytes
        // 0 and 4 both take '1'.
        byte[] expected = nonce.getBytes();
        for (int i = 0; i < expected.length; i++) {
            expected[i] ^= "1234".charAt(i % 4);
        }
        assertArrayEquals(expected, Base64.getDecoder().decode(fields[1]));
        assertArrayEquals(CERTIFICATE, Base64.getDecoder().decode(fields[2]));
    }

    @Test
    public void wrongPinUsesUpTheAttempts() throws Exception {
        // Empty ticket, allowed error 100004 and two attempts, so both wrong PINs below use the
        // attempts up.
        Files.write(gemAuth.toPath(), "\n100004\n".getBytes());
        Thread thread = start("100004", "2");
        answer(waitForPinWindow(), "9999");
        answer(waitForPinWindow(), "1233");
        finish(thread);
        assertTrue(Output.text(), Output.text().contains(FAILURE));
        // A failed login must leave no token ID.
        assertNull(drone.getTokenID());
    }

    @Test
    public void closingThePinWindowFailsAtOnce() throws Exception {
        // Without GATicket, "exception" in AllowError leads to the PIN window, which the test then
        // closes.
        System.clearProperty("gemauth.file");
        Thread thread = start("101,exception", "3");
        answer(waitForPinWindow(), null);
        finish(thread);
        assertTrue(Output.text(), Output.text().contains(FAILURE));
        // Success must not be printed at all, not even after the failure.
        assertEquals(0, Output.count(SUCCESS));
    }

    @Test
    public void noCardOrNoAttemptsFailWithoutPinWindow() throws Exception {
        // Without the certificate file there is no card; finish would fail if start waited on a
        // PIN window.
        new File(card, "certificate").delete();
        login("\n100004\n", "100004", "3");
        assertTrue("no card", Output.text().contains(FAILURE));

        Output.capture();
        Files.write(new File(card, "certificate").toPath(), CERTIFICATE);
        // The certificate is back, but PinAttempts=0 must fail with no window shown.
        login("\n100004\n", "100004", "0");
        assertTrue("PinAttempts=0", Output.text().contains(FAILURE));
    }
}
