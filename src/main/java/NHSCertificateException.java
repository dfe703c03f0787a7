/**
 * Thrown when the certificate cannot be obtained from the smart card.
 * This will indicate that the entire decoupled login failed.
 */
public class NHSCertificateException extends Exception {
	
	/**
	 * Package-private, so only classes in the same package can create it.
	 */
	NHSCertificateException(String msg) {
		super(msg);
	}
	
}
