package com.daldatix.server.channels.syslog;

/**
 * A structured data parameter as defined in RFC5424: name="value".
 */
public class SDParam {

    private String name;
    private String value;

    public SDParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        // '"', '\' and ']' in the value must be escaped with a backslash.
        return name + "=\"" + value.replaceAll("([\"\\\\\\]])", "\\\\$1") + '"';
    }

}
