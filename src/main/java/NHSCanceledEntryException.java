/**
 * Exception for when a user cancels the entering of 
 * a pin window.
 */
public class NHSCanceledEntryException extends Exception {

}
