import com.ixravio.security.smartcard.LightBase64;
import com.ixravio.security.smartcard.NHSSmartCard;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NHSCertificateLogin {

	private static final char FIELD_SEPARATOR = '#';
	private static LightBase64 encoder = new LightBase64();
	
	/**
	 * Convenience method that does the entire logic of obtaing the decoupled ticket token.
	 * 
	 * This method will throw an NHSCanceledEntryException if the user canceled the 
	 * operation while entering their pin.
	 * 
	 */
	public static String getTicket() throws NHSCertificateException, 
	NHSInvalidPinException, NHSCanceledEntryException {
		
	    // Read before the PIN window, so a card without a certificate fails with
	    // NHSCertificateException and no prompt is shown.
	    String certificate64 = getCertificate();
	    
	    //Pin Window to be shown.  
    	PinWindow pinWin = new PinWindow();
    	if (pinWin.isCanceled()) {
    		throw new NHSCanceledEntryException();
    	}
    	// Created after PIN entry, so the signed time is close to submission.
    	String nonce = createNonce();
    	
	    String pin = pinWin.getPin();
	    String signature64 = signNonce(nonce, pin);
        pin = null;

        return createTicketString(certificate64, nonce, signature64);
	}
	
	/**
	 * Signs the nonce with the private key appropriated with the 
	 * pin obtained from the user.
	 */
	private static String signNonce(String nonce, String pin) throws NHSInvalidPinException {
        // A null or empty signature is treated as a wrong PIN, so any signing failure uses up one
        // of the caller's attempts.
        byte[] signature = NHSSmartCard.nhsSign(pin, nonce);
        pin = null;

        if (signature == null || signature.length == 0) {
        	throw new NHSInvalidPinException();
        }

    	String signature64 = new String(encoder.encode(signature));

    	
    	return signature64;
	}
	
	/**
	 * Fetches the certificate from the smart card.
	 */
	private static String getCertificate() throws NHSCertificateException {
		byte [] certificate = NHSSmartCard.nhsGetCertificate();
    
        if (certificate == null || certificate.length == 0) {
		    throw new NHSCertificateException("NHSCertificateLogin exception.  Unable to obtain certificate.  " +
                    "Smartcard returned [" + NHSSmartCard.nhsGetLastError() + "]");		    		
        }

        String certificate64 = new String(encoder.encode(certificate));
    	
    	return certificate64;
	}
	
	/**
	 * Creates the final token string: nonce, signature and certificate
	 * separated by FIELD_SEPARATOR.
	 */
	private static String createTicketString(String certificate64, String nonce, String signature64) {
		
        // Field order is nonce, signature, certificate, whatever the parameter order; the nonce
        // never contains '#'.
        StringBuffer buffer = new StringBuffer();
        buffer.append(nonce);
        buffer.append(FIELD_SEPARATOR);
        buffer.append(signature64);
        buffer.append(FIELD_SEPARATOR);
        buffer.append(certificate64);
			
		return buffer.toString();
	}
	
	/**
	 * Creates the nonce to sign.
	 */
	private static String createNonce() {
		StringBuffer utcOut = new StringBuffer();
		TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
		GregorianCalendar gc = new GregorianCalendar(utcTimeZone);
		Date now = gc.getTime();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The formatter's time zone, not the calendar's, makes the output UTC. Both parts use the
		// same instant, giving a 20-character yyyy-MM-ddTHH:mm:ssZ string with second precision.
		dateFormat.setTimeZone(utcTimeZone);
		utcOut.append(dateFormat.format(now));
		utcOut.append('T');
		dateFormat.applyPattern("HH:mm:ss");
		utcOut.append(dateFormat.format(now));
		utcOut.append('Z');
		return utcOut.toString();
	}
	
}
