/*
 * Stand-in for the ksoap2 library (not served by any registry): a small SOAP 1.2 client written
 * for this app's calls only. See README.md.
 */
package org.ksoap2;

/**
 * The SOAP envelope: the version, the request to send and the answer's body.
 */
public class SoapEnvelope {
    public static final int VER12 = 120;

    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;
    /** The first element of the answer's Body: a SoapObject, a SoapFault or a NullSoapObject. */
    public Object bodyIn;
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
