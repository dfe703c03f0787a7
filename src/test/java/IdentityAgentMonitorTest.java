/*
 * Tests the IdentityAgentMonitor applet, opened through AppletHost with waitTime=1 and
 * cmdAction=logout(), by changing the ticket in the GATicket state file and reading the printed
 * page scripts. The tests expect the applet to keep polling while the ticket matches seedValue.
 * The action should run exactly once when the ticket changes or the seed differs, and only after
 * closeBrowserTime when GATicket is missing. Without cmdAction, the window should close. The tests
 * also check that stop ends the polling and that start resumes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class IdentityAgentMonitorTest {

    /** SHA-256 of "T1" in lower-case hex. */
    private static final String SEED_T1 = "1f93603db53bfad5c92390f735d0cbb8617b4ab8214ae91c5664a3d1e9b009c8";
    private static final String ACTION = "JavaScript: logout()";

    private File gemAuth;

    @Before
    public void setUp() throws Exception {
        Output.capture();
        gemAuth = File.createTempFile("gemauth", ".txt");
        gemAuth.deleteOnExit();
        System.setProperty("gemauth.file", gemAuth.getPath());
        // Every test begins with ticket T1, which SEED_T1 matches.
        setTicket("T1");
    }

    @After
    public void tearDown() {
        Output.release();
    }

    private void setTicket(String ticket) throws Exception {
        Files.write(gemAuth.toPath(), (ticket + "\n0\n").getBytes());
    }

    private static Applet open(String extraParameter) throws Exception {
        return AppletHost.open("IdentityAgentMonitor", new String[] {
            "waitTime=1", "cmdAction=logout()", "securityMessage=Watching", extraParameter});
    }

    private void ticketChangeRunsTheActionOnce() throws Exception {
        setTicket("T2");
        // After the action shows, it waits 1.2 s more so a repeated action would appear, then
        // requires exactly one.
        assertTrue(Output.text(), Output.waitFor(ACTION, 5000));
        Thread.sleep(1200);
        assertEquals(1, Output.count(ACTION));
    }

    @Test
    public void ticketChangeRunsCmdActionOnce() throws Exception {
        Applet monitor = open("seedValue=" + SEED_T1);
        // AppletHost prints showStatus calls as "Status: ...", so this shows securityMessage
        // reached the status line.
        assertTrue(Output.text().contains("Status: Watching"));
        assertFalse("a matching seed keeps polling", Output.waitFor(ACTION, 1500));
        ticketChangeRunsTheActionOnce();
        monitor.stop();
    }

    @Test
    public void otherSeedRunsTheActionAtOnce() throws Exception {
        // Replacing '1' with '2' gives a seed that does not match T1, so the action is expected
        // within 2 s.
        open("seedValue=" + SEED_T1.replace('1', '2'));
        assertTrue(Output.text(), Output.waitFor(ACTION, 2000));
    }

    @Test
    public void withoutCmdActionNoTicketClosesTheWindow() throws Exception {
        setTicket("");
        AppletHost.open("IdentityAgentMonitor", new String[] {"waitTime=1"});
        assertTrue(Output.text(), Output.waitFor("JavaScript: win.close()", 2000));
        String text = Output.text();
        // The three close scripts must appear in this order: win = top, then win.opener = top,
        // then win.close().
        assertTrue(text.indexOf("JavaScript: win = top") < text.indexOf("JavaScript: win.opener = top"));
        assertTrue(text.indexOf("JavaScript: win.opener = top") < text.indexOf("JavaScript: win.close()"));
    }

    @Test
    public void gemAuthMissingWaitsForTheGracePeriod() throws Exception {
        System.clearProperty("gemauth.file");
        long started = System.currentTimeMillis();
        open("closeBrowserTime=1");
        assertTrue(Output.text(), Output.waitFor(ACTION, 5000));
        // closeBrowserTime=1 is expected to delay the action by at least 1000 ms after open.
        assertTrue(System.currentTimeMillis() - started >= 1000);
    }

    @Test
    public void stopEndsPollingWithoutAction() throws Exception {
        Applet monitor = open("seedValue=");
        monitor.stop();
        setTicket("T2");
        // After stop, even a ticket change must run no action for 2 s.
        assertFalse(Output.text(), Output.waitFor(ACTION, 2000));
    }

    @Test
    public void startAfterStopWatchesAgain() throws Exception {
        Applet monitor = open("seedValue=");
        monitor.stop();
        monitor.start();
        // The thread from before stop must not act, and the test expects only the restarted
        // polling to see the change.
        assertFalse("the stopped thread runs no action", Output.waitFor(ACTION, 1500));
        ticketChangeRunsTheActionOnce();
        monitor.stop();
    }
}
