/*
 * Stand-in for the ksoap2 library (not served by any registry): a small SOAP 1.2 client written
 * for this app's calls only. See README.md.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP Fault answered by the server; the message is the fault's reason text.
 */
public class SoapFault extends IOException {
    public SoapFault(String reason) {
        super(reason);
    }
}
