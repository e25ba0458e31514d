/*
 * Stand-in for the ksoap2 library (not served by any registry): a small SOAP 1.2 client written
 * for this app's calls only. See README.md.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An element with named properties in order: a request to send, or a parsed answer in which a
 * nested element is a SoapObject and a leaf is its text (an Integer where it is typed as an int).
 */
public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return values.size();
    }

    public String getPropertyName(int index) {
        return names.get(index);
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    /** The first property of that name, or a NullSoapObject when there is none. */
    public Object getPropertySafely(String name) {
        int index = names.indexOf(name);
        return index < 0 ? new NullSoapObject() : values.get(index);
    }

    /** The property's text, or "" when it is missing. */
    public String getPropertySafelyAsString(String name) {
        return getPropertySafelyAsString(name, "");
    }

    public String getPropertySafelyAsString(String name, Object defaultValue) {
        int index = names.indexOf(name);
        Object value = index < 0 ? null : values.get(index);
        return value == null ? String.valueOf(defaultValue) : value.toString();
    }

    /** The property's text; a missing property is an error. */
    public String getPropertyAsString(String name) {
        int index = names.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return String.valueOf(values.get(index));
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(name.length() > 0 ? name : "anyType").append('{');
        for (int i = 0; i < values.size(); i++) {
            s.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return s.append('}').toString();
    }
}
