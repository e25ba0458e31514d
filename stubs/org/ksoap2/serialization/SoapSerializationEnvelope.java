/*
 * Stand-in for the ksoap2 library (not served by any registry): a small SOAP 1.2 client written
 * for this app's calls only. See README.md.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Kept for the callers; the request is written the same way either way. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }
}
