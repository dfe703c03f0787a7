import com.gemplus.gemauth.api.GATicket;

import java.applet.Applet;
import java.util.HashSet;
import java.util.Set;

import netscape.javascript.JSObject;

/*
 * Applet that obtains an SSO token, either from the GATicket API or through the
 * decoupled certificate login, and then invokes the cmdSuccess or cmdFailure
 * JavaScript given as applet parameters.
 */
public class IdentityAgentDrone extends Applet {
	
	/**
	 * Splits on any run of non-word characters, so "101, 102" and "101;102" both give the entries
	 * 101 and 102.
	 */
	private static final String ALLOWERROR_DELIMITER = "\\W+";
	private static final String ALLOWERROR = "AllowError";
	private static final String NORMAL_LOGIN = "_";
    private static final String DECOUPLED_LOGIN = NORMAL_LOGIN + "certificate";
    private String sTokenID;
    private GATicket gaTicket = null;
    private JSObject js = null;
    private String loginMode = NORMAL_LOGIN; //The default login mode
	/**
	 * Holds error codes as decimal strings, plus the entry "exception"; lookups compare exact
	 * strings.
	 */
	private Set acceptedErrors = new HashSet();
	
	//This parameter is to indicate that the decoupled login should execute on exception.
	private static final String EXCEPTION_PARAMETER = "exception";
	private int pinAttempts;
	private static final String PINATTEMPTS = "PinAttempts";
	private static final int DEFAULT_PINATTEMPTS = 3;
	
    
    public String getLoginMode()
    {
        return loginMode;
    }
    
    public String getTokenID()
    {
        return sTokenID;
    }

    
    /**
     * Initialize the applet, setting up the accepted error types to trigger decoupled
     * login.  Gets the parameter AllowError, which is a comma separated list of accepted
     * error types (such as 101, 102, 100000, 100004).
     * 
     * Also initializes the applet with the parameter PinAttempts.  This determines how many 
     * attempts the use has to get their pin correct.  Default is DEFAULT_PINATTEMPTS.
     */
	public void init() {
		System.out.println("IdentityAgentDrone - init () v1.12.02");
		
		//Get the accepted errors.
		String allowedParameter = getParameter(ALLOWERROR);
		System.out.println(allowedParameter);
		
		if (allowedParameter != null && allowedParameter.length() > 0) {
			String [] allowed = allowedParameter.split(ALLOWERROR_DELIMITER);
			System.out.println(allowed);
			for (int i = 0; i < allowed.length; i++) {
				System.out.println("Allowing error " + allowed[i] + " to trigger decoupled login.");
				acceptedErrors.add(allowed[i]);
			}
		}
		
		String pinAttemptsParameter = getParameter(PINATTEMPTS);
		// The default is set first, so a missing, empty or non-numeric PinAttempts leaves 3. A
		// value of 0 or below skips the certificate login, so the fallback ends in cmdFailure.
		pinAttempts = DEFAULT_PINATTEMPTS;
		
		if (pinAttemptsParameter != null && pinAttemptsParameter.length() > 0) {
			try {
				pinAttempts = Integer.parseInt(pinAttemptsParameter);
			} catch (NumberFormatException nfe) {
				System.out.println("Number format exception on parseing pin attempts. " +
						"Parameter " + PINATTEMPTS + " = " + pinAttemptsParameter);
				//Ignore, pinAttempts default will be used.
			}
		}
		System.out.println("Allowing " + pinAttempts + " PIN attempts before denying access.");
	}
    
    
    /**
     * This method is called to stop the applet.
     */
    public void stop() {
        System.out.println( "in applet.stop");
    }
    
    /**
     * Destroy this applet (called when it's going to be exited)
     */
    public void destroy() {
        System.out.println( "in applet.destroy");
    }
    
    /**
     * Start this applet.  Obtain the token, falling back to the decoupled
     * certificate login for accepted errors, then invoke cmdSuccess or cmdFailure.
     */
    public void start() {

        boolean attemptDecoupled = false;
        // Reset on every start so a mode left from an earlier run is not reported by getLoginMode.
        loginMode = NORMAL_LOGIN;

    	try {
		    js = getJavaScriptObject();
	
			// Cleared so a ticket object from an earlier start is never reused and the catch below
			// reports on this attempt only.
			gaTicket = null;
			try {
				//Obtain the gaTicket usinng the thread context class loader
				Class clazz = Thread.currentThread().
						getContextClassLoader().loadClass("com.gemplus.gemauth.api.GATicket");
				gaTicket = (GATicket) clazz.newInstance();
			} catch(Exception e) {
			    //There was a problem obtaining the GATicket, so try decoupled login
			    //if exceptions are accepted.
			    
			    System.out.println("Failed to create GATicket object.  " +
			        "Make sure that the GATicket.jar is in the ext/ folder of the current JRE");
			    	e.printStackTrace();
			    
				// A creation failure leads to the certificate login only when AllowError contains
				// the word exception.
				if (acceptedErrors.contains(EXCEPTION_PARAMETER)) {
					//Enable decoupled login on exception
					attemptDecoupled = true;
				} else {
					//Don't attempt decoupled login.  sTokenID is still null.
					attemptDecoupled = false;
				}
			}
		    	
			if (gaTicket != null) {
			        sTokenID = gaTicket.getTicket();
			        long lastError = gaTicket.getLastError();
	
					// Decided from the error code alone, even when a ticket was returned. For
					// example, with AllowError "100004" and last error 100004, the user goes to
					// the certificate login and that ticket is discarded.
					attemptDecoupled = acceptedErrors.contains(Long.toString(lastError));
					System.out.println("Last error = <" + lastError + ">");
					System.out.println("Attempting failover login: " + attemptDecoupled);
			}
			
			/*
			 * If we're attempting to decouple the login, check to see if the user
			 * canceled the operation.  If it is, just abort and redirecte the user
			 * to the failure page.
			 */
			if (attemptDecoupled) {
			    loginMode = DECOUPLED_LOGIN;
				int count = 0;
				// Discards any GATicket token, so the loop below runs at least once when
				// pinAttempts is above zero.
				sTokenID = null;
				
				// Only a wrong PIN uses up an attempt; with 3 attempts, three
				// NHSInvalidPinException in a row end the loop with no token.
				// NHSCertificateException is not caught here and goes to the outer handler, which
				// runs cmdFailure.
				while ((sTokenID == null || sTokenID.length() == 0) && count < pinAttempts) {		
	
					try {
						sTokenID = NHSCertificateLogin.getTicket();
	
					} catch (NHSInvalidPinException pine) {
					    System.out.println("Invalid pin");
						count++;
					} catch (NHSCanceledEntryException ce) {
						System.out.println("User canceled");
						// Cancel stops at once, leaving the remaining attempts unused and sTokenID
						// null, so cmdFailure runs.
						break;
					}
				}
	
			}//End if
			
			if (sTokenID != null) {
				System.out.println("sTokenID retreived with length " + sTokenID.length());
			} else {
				System.out.println("sTokenID == null");
			}
	
	        // A null token and an empty token both count as failure.
	        if ((sTokenID != null) && (sTokenID.length() > 0)) {
				System.out.println("Token retrieved.  Attempting logon."); 
				
	
	            js.eval(getParameter("cmdSuccess"));
	    	} else {
	    	    System.out.println("Token null or empty. Login failed.");
				js.eval(getParameter("cmdFailure"));
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception (" + e.getClass().getName() + " - " + e.getMessage());
			if ( null != gaTicket ) {
				System.out.println("GATicket error: " + gaTicket.getLastError());
			} else {
				System.out.println("GATicket is null");
			}
	    	// Nested so that a failing cmdFailure call is only logged and never escapes start.
	    	try {
	    	    if (null != js) {
    	    	    js.eval(getParameter("cmdFailure"));
	    	    } else {
	    	        System.out.println ("Failed to navigate to failure page");
	    	    }
	    	} catch (Exception ee) {
	    	    ee.printStackTrace();
	    		System.out.println("Failed to call cmdFailure() - " + ee.getMessage());
	    	}
		}
    }
    
    
    /**
     * Returns the current window object
     */
    protected JSObject getJavaScriptObject() {
	JSObject js = null;

	try {
	    js = JSObject.getWindow(this);
	} catch (Exception ee) {
	  ee.printStackTrace();
	  System.out.println("Create JSObject failed:" + ee.getMessage());
	}

	return js;
    }
}
