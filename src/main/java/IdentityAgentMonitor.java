/*
 * Watches an SSO token and reacts when it changes. Each start launches a daemon thread that reads
 * the token through GATicket without authentication, keeps the first value, then rereads it every
 * waitTime milliseconds until it differs. An optional seedValue limits monitoring to a token whose
 * lowercase hex SHA-256 digest equals it. When the thread ends on its own, it evaluates cmdAction
 * in the page, or closes the top window if none was given. The pollThread and threadTerminate
 * fields let stop end the thread quietly; init must run first because it reads the parameters.
 */
import com.gemplus.gemauth.api.GATicket;

import java.applet.Applet;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;

import netscape.javascript.JSObject;

/*
 * This applet is responsible for monitoring the current SSO token and invoking a
 * JavaScript method if the token changes.  
 */
public class IdentityAgentMonitor extends Applet implements Runnable {
    /**
     * Identifies the one live poll thread: each running thread compares itself with this field and
     * exits once stop clears it or a later start replaces it. Volatile so the poll thread sees
     * that change.
     */
    private volatile Thread pollThread;
    /**
     * waitTime is the poll interval in milliseconds, set in init; closeBrowserTime is read in run
     * only when GATicket cannot be created.
     */
    private int waitTime, closeBrowserTime=0;
    private String sActionFunction;
    private String securityMessage;
    /**
     * Set by stop and cleared by start; when true, the thread exits without running cmdAction or
     * closing the window.
     */
    private volatile boolean threadTerminate;
    /**
     * Expected hex digest of the initial token; null means any non-empty token is monitored.
     */
    private String seedValue;
	
	public void init() {
		threadTerminate = false;
        
	    try {
            try {
                // Seconds become milliseconds, e.g. "5" gives 5000 and "-5" also gives 5000
                // through abs; a missing parameter makes parseInt throw, so the 1000 ms default
                // applies.
                waitTime = 
                	Math.abs(Integer.parseInt(this.getParameter( "waitTime" ))*1000);
            } catch ( Exception exp1 ) {
                waitTime = 1000;  // no wait time specied, so default to 1,000ms
            }
            System.out.println( "In IdentityAgentMonitor::init v1.2");
            System.out.println( "waitTime = " + waitTime + " ms" );
            
            sActionFunction = this.getParameter( "cmdAction" );
            if (sActionFunction != null && sActionFunction.length() > 0) {
                System.out.println( "cmdAction = '" + sActionFunction + "'" );
            }
            else {
                System.out.println( "cmdAction not specified" );
                // An empty string is turned into null so later code only tests for null; a null
                // cmdAction makes run close the window instead.
                sActionFunction = null;
            }
            
            securityMessage = this.getParameter("securityMessage");
            if (securityMessage != null && securityMessage.length() > 0 ) {
                System.out.println( "securityMessage = '" + securityMessage + "'" );
                // The same message is shown again in start and on every poll.
                this.getAppletContext().showStatus(securityMessage);
            }
            else {
                System.out.println("securityMessage not specified");
                securityMessage = null;
            }
            
            seedValue = this.getParameter("seedValue");
            if (seedValue != null && seedValue.length() > 0 ) {
                System.out.println( "seedValue = '" + seedValue + "'" );
            }
            else {
                System.out.println("seedValue not specified");
                seedValue = null;
            }
 
                
        }
        catch (Exception e) {
			e.printStackTrace();
		}
            
	}
    
    public String getAppletInfo()
    {
    	return "IdentityAgentMonitor, Acme Systems";
    }
    
    /**
     * Rows of name, accepted values and description for each applet parameter, in that order.
     */
    public String[][] getParameterInfo() {
	    String[][] pInfo = {
	        {"securityMessage",	"string message",									"Message displayed on the browser status bar"},
            {"waitTime",		"> 0",												"polling interval (in seconds)"},
            {"cmdAction",		"JavaScript function",								"function invoked when token changes. If omitted, browser will be closed"},
            {"closeBrowserTime",">=0", "If initialization fails, grace period (in seconds) before invoking cmdAction (0 = infinite)"},
            {"seedValue",		"string",											"SHA-256 hash of an SSOTokenID to monitor"}
    };
	    return pInfo;
	}
	
	public void start() {
        System.out.println( "In IdentityAgentMonitor::start v1.2");
	    // Cleared before the new thread starts, so a stop followed by a start still lets the new
	    // thread run cmdAction.
	    threadTerminate = false;
	    pollThread = new Thread(this);
        pollThread.setName( "SSOToken Monitor Thread" );
        // A daemon thread does not keep the JVM alive on its own.
        pollThread.setDaemon(true);
        pollThread.start();
        System.out.println( "pollThread@" 
                +  Integer.toString(pollThread.hashCode()) + " started: " 
                + DateFormat.getDateTimeInstance().format( new Date() ));
        if (securityMessage != null) {
            this.getAppletContext().showStatus(securityMessage);
        }
	}
	
	public void run() {
        Thread currentThread = Thread.currentThread();
        // Each poll thread creates its own GATicket; no instance is shared between threads.
        GATicket gaTicket = null;
        JSObject js=null;
        
        try
        {
			// Loaded through the context class loader. A failure leaves gaTicket null, which takes
			// the grace-period path.
			Class clazz = Thread.currentThread().getContextClassLoader().loadClass("com.gemplus.gemauth.api.GATicket");
			gaTicket = (GATicket) clazz.newInstance();
		}
        catch(Exception e) {
			e.printStackTrace();
			gaTicket = null;
		}
        try {
            System.out.println( "pollThread@" 
                    + Integer.toString(Thread.currentThread().hashCode()) + " starting" );
            if (gaTicket == null) { 
                System.out.println("Failed to create GATicket object");
                
                try {
                    // For example "10" gives a 10000 ms grace period; a missing or non-numeric
                    // value gives 0.
                    closeBrowserTime = Math.abs(Integer.parseInt(this.getParameter("closeBrowserTime"))*1000);
                } catch ( Exception exp1 ) {
                    closeBrowserTime = 0;  // no grace period specified, so close browser upon client detection failure
                }
                System.out.println( "closeBrowserTime = " + closeBrowserTime + " ms" );
                
                if (securityMessage != null && securityMessage.length() > 0) {
                    System.out.println("securityMessage = '" + securityMessage + "'");
                    this.getAppletContext().showStatus(securityMessage);
                }
                else {
                    System.out.println("securityMessage not specified");
                    securityMessage = null;
                }
                
                // With no grace period nothing waits, and the finally block acts at once unless
                // stop has run.
                if(closeBrowserTime <= 0)
                {
                    System.out.println("No grace period specified");
                }
                else
                {
                    System.out.println("Sleeping for " +  closeBrowserTime);
                    long initialTime = 0;
                    // Sleeps only for the time that remains. For example, with 10000 ms and an
                    // interrupt after 4000 ms, the next sleep is 6000 ms, so the total wait stays
                    // near closeBrowserTime.
                    long sleepInterval  = closeBrowserTime;
                    initialTime = System.currentTimeMillis();
                    while (true) {
                        // Checked before each sleep so that a stop or restart ends the grace
                        // period early.
                        if ( pollThread != currentThread ) {
                            break;
                        }
                        try {
                            Thread.sleep(sleepInterval);
                        } catch ( InterruptedException exp2 ) {
                            exp2.printStackTrace();
                        } finally {
                            long finalTime = System.currentTimeMillis();
                            long timeInterval = finalTime - initialTime;
                            if(timeInterval < closeBrowserTime)
                            {
                                System.out.println("Current time interval " + timeInterval + " ms");
                                sleepInterval = (closeBrowserTime - timeInterval);
                                System.out.println("Grace period thread will sleep for " +  sleepInterval + " ms");
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                    // When stop has run, nothing is printed, and the finally block also skips the
                    // action.
                    if (!threadTerminate)
                    {
                        System.out.println("Grace period expired");
                    }
                }
            }
            else
            {
                // This baseline value is what every later read is compared against.
                String initialTokenID = gaTicket.getTicketNoAuth();
                
                if(initialTokenID == null)
                {
                    System.out.println("initial SSOTokenID is null");
                }
                else if(initialTokenID.length() == 0)
                    {
                        System.out.println("initial SSOTokenID is empty");
                    }
                    
                    
                if((initialTokenID != null) && (initialTokenID.length() != 0) )
                {
                    // Without a seed, any non-empty token is watched. With a seed, a mismatch
                    // falls through to the finally block, which then runs the action.
                    if((seedValue == null) || compare(initialTokenID, seedValue) )
                    {
                        System.out.println( "pollThread@"
                                + Integer.toString(Thread.currentThread().hashCode()) + " running" );
                        while (true) {
                            if ( currentThread != pollThread ) {
                                break;
                            }
                            
                            try {
                                if (securityMessage != null) {
                                    this.getAppletContext().showStatus(securityMessage);
                                }
                                String currentTokenID = gaTicket.getTicketNoAuth();
                                
                                // initialTokenID is non-null here, so a null current token counts
                                // as a change and ends the loop.
                                if(initialTokenID.equals(currentTokenID))
                                {
                                    try {
                                        Thread.sleep( waitTime );
                                    } catch ( InterruptedException exp1 ) {
                                        // ignore exception and continue processing
                                    }
                                }
                                else
                                {
                                    System.out.println("Initial Token ID does not match Current Token ID: "
                                            + DateFormat.getDateTimeInstance().format( new Date() ));
                                    break;
                                }
                            } catch ( Exception e ) {
                                e.printStackTrace();
                                try {
                                    Thread.sleep( waitTime );
                                } catch ( InterruptedException exp1 ) {
                                    // ignore exception and continue processing
                                }
                            }
                        }
                        System.out.println("pollThread@"
                                +Integer.toString(Thread.currentThread().hashCode()) + " loop exited");
                    }
                    else
                        System.out.println("initial SSOTokenID does not match seedValue");
                }
                else
                    System.out.println("No initial SSOTokenID obtained");
            }
        } catch ( Exception exp3 ) {
            exp3.printStackTrace();
        } finally {
            System.out.println( "pollThread@" 
                    + Integer.toString(Thread.currentThread().hashCode()) + " stopped: " 
                    + DateFormat.getDateTimeInstance().format( new Date() ));
            // Unless stop ran or a newer thread replaced this one, every exit from run ends here:
            // token change, seed mismatch, no initial token, or the grace period after GATicket
            // creation failed.
            if (!threadTerminate && pollThread == currentThread) {
                try {
                    // If the window object cannot be obtained, the error is logged and the thread
                    // ends without any action.
                    js = JSObject.getWindow(this);
                    if ( sActionFunction != null ) {
                        System.out.println("Invoking " + sActionFunction );
                        js.eval(sActionFunction);
                    } else {
                        System.out.println("cmdAction not specified; closing browser");
                        // Setting opener to top before close is a common way to let script close a
                        // window it did not open itself.
                        js.eval("win = top");
                        js.eval("win.opener = top");
                        js.eval("win.close()");
                    }
                } catch (Exception e) {
                	e.printStackTrace();
                	System.out.println("Failed to create JSObject");
                	return;
                }
            }	
        }
    }
	
	/**
	 * The thread is not interrupted, so it notices the stop only at its next check, up to one
	 * waitTime or the remaining grace period later.
	 */
	public void stop() {
	    System.out.println( "In IdentityAgentMonitor::stop; stopping pollThread@"
                + Integer.toString(pollThread.hashCode()) );
	    threadTerminate = true;
	    pollThread = null;
	}

	
	public void destroy() {
	    System.out.println( "In IdentityAgentMonitor::destroy" );
	}
    
    
    /**
     * Returns true only when the token's digest string exactly equals the seed. Case matters, and
     * the digest is lowercase hex. If SHA-256 is unavailable the result is false, which run treats
     * as a mismatch.
     */
    private boolean compare(String token, String seed)
    {
        try
        {
            if(hash_into_SHA256(token).equals(seed))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch(NoSuchAlgorithmException e)
        {
            System.out.println("Unable to hash token (NoSuchAlgorithm)");
            return false;
        }
    }
    
    private String hash_into_SHA256(String token) throws NoSuchAlgorithmException
    {
        MessageDigest mdAlgorithm = MessageDigest.getInstance("SHA-256");
        // getBytes uses the platform default charset, so the digest of non-ASCII tokens depends on
        // it.
        mdAlgorithm.update(token.getBytes());     
        byte[] digest = mdAlgorithm.digest();
        StringBuffer hashedText = new StringBuffer();
        String temp;
        for(int i = 0; i < digest.length; i++) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, which gives "ff". A
            // single-digit result such as "a" for 10 is padded to "0a", so the 32 bytes yield 64
            // characters.
            temp = Integer.toHexString(0xFF & digest[i]);
            if(temp.length() < 2)
            {
                hashedText.append("0" + temp);
            }
            else
            {
                hashedText.append(temp);
            }
        }
        
        return hashedText.toString();
    }
}
