/**
 * Exception for when the user tries typing in the pin and the operation
 * fails.  
 */
public class NHSInvalidPinException extends Exception {

}
