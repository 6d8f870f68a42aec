/*
 * Stand-in for the ksoap2-android library (not served by any registry): a small SOAP 1.2 client.
 * SoapEnvelope holds the version and the bodies of one call.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER12 = 120;

    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    /** the body read from the response */
    public Object bodyIn;

    /** the body to send */
    public Object bodyOut;

    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
