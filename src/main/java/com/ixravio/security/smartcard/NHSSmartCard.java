package com.ixravio.security.smartcard;

/**
 * A proxy class to access the SmartCard library
 *
 */
public class NHSSmartCard {

    static {
        // Runs on first use of the class; if the library cannot be found, initialization fails
        // with UnsatisfiedLinkError and none of the native methods can be called.
        System.loadLibrary("nhssclib_java");
    }

    /**
     * Retrieves the certificate from the NHS Smart Card
     *
     * @return a byte[] containing the certificate
     */
    public static native byte[] nhsGetCertificate();

    /**
     * Signs using an NHS smart card
     *
     * @param pin to unlock the smart card
     * @param challenge to sign 
     * @return a byte[] containing the signature
     */
    public static native byte[] nhsSign(String pin,String challenge);
    
    /**
     * Retrieves the last error from the SmartCard library
     *
     * @return a String containing the last error
     */
    public static native String nhsGetLastError();

}
