package com.daldatix.server.channels.syslog;

import java.util.ArrayList;
import java.util.List;

/**
 * Structured Data part of syslog message.
 * Defined as per RFC5424.
 */
public class StructuredData {
    
    private List<SDElement> elements = new ArrayList<SDElement>();

    public void addElement(SDElement element) {
        this.elements.add(element);
    }

    @Override
    public String toString() {
        // Elements are concatenated with no separator; an empty list prints as "-".
        return SyslogUtils.getNilvalue(elements);
    }
    
}
