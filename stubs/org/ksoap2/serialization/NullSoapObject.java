/*
 * Stand-in for the ksoap2 library (not served by any registry): a small SOAP 1.2 client written
 * for this app's calls only. See README.md.
 */
package org.ksoap2.serialization;

/**
 * Stands for an answer whose Body holds no element.
 */
public class NullSoapObject {
    @Override
    public String toString() {
        return "";
    }
}
