/*
 * Stand-in for the ksoap2 library (not served by any registry): a small SOAP 1.2 client written
 * for this app's calls only. See README.md.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.NullSoapObject;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts the envelope's request as a SOAP 1.2 message over HttpURLConnection and parses the answer
 * into envelope.bodyIn.
 */
public class HttpTransportSE {
    private final String url;
    /** Set by the callers; this client keeps no dumps. */
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope((SoapObject) envelope.bodyOut).getBytes("UTF-8");
        // No connect or read timeout is set, so a silent server holds the call without limit,
        // whereas ksoap2's own transport sets both to its default timeout.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                    "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            int status = connection.getResponseCode();
            // A fault comes with status 500 and is read like any other answer.
            if (status != 200 && status != 500) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            byte[] answer = readAll(status == 200 ? connection.getInputStream() : connection.getErrorStream());
            envelope.bodyIn = parse(answer);
        } finally {
            connection.disconnect();
        }
    }

    private static String envelope(SoapObject request) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV12).append("\"><v:Body>")
                .append("<n0:").append(request.getName()).append(" xmlns:n0=\"")
                .append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            s.append("<n0:").append(name).append('>').append(escape(String.valueOf(request.getProperty(i))))
                    .append("</n0:").append(name).append('>');
        }
        return s.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    private static Object parse(byte[] answer) throws XmlPullParserException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
        } catch (Exception e) {
            throw new XmlPullParserException("not a SOAP answer: " + e.getMessage());
        }
        Element body = firstChild(document.getDocumentElement(), "Body");
        Element content = body == null ? null : firstChild(body, null);
        if (content == null) {
            return new NullSoapObject();
        }
        if ("Fault".equals(content.getLocalName()) && SoapEnvelope.ENV12.equals(content.getNamespaceURI())) {
            Element reason = firstChild(content, "Reason");
            Element text = reason == null ? null : firstChild(reason, "Text");
            return new SoapFault(text == null ? content.getTextContent().trim() : text.getTextContent());
        }
        return toSoapObject(content);
    }

    private static SoapObject toSoapObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI() == null ? "" : element.getNamespaceURI(),
                element.getLocalName());
        for (Element child = firstChild(element, null); child != null; child = nextSibling(child)) {
            object.addProperty(child.getLocalName(), toValue(child));
        }
        return object;
    }

    /**
     * An element with children, or typed as something other than an XML Schema simple type (an
     * empty array), is a SoapObject; a leaf typed xsd:int is an Integer; any other leaf its text.
     */
    private static Object toValue(Element element) {
        String type = element.getAttributeNS(SoapEnvelope.XSI, "type");
        String prefix = type.indexOf(':') < 0 ? null : type.substring(0, type.indexOf(':'));
        String local = type.substring(type.indexOf(':') + 1);
        boolean simple = type.length() == 0 || SoapEnvelope.XSD.equals(element.lookupNamespaceURI(prefix));
        if (firstChild(element, null) != null || !simple) {
            return toSoapObject(element);
        }
        String text = element.getTextContent();
        return "int".equals(local) ? (Object) Integer.valueOf(text.trim()) : text;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element nextSibling(Element element) {
        for (Node n = element.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
