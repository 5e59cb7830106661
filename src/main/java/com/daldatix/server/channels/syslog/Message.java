package com.daldatix.server.channels.syslog;

/**
 * A syslog message consisting of a header, data and payload.
 *
 * Data Structured per RFC 5424.
 */

public class Message {
    
    private Header header; // Syslog header
    private StructuredData data;   // Message Data as per RFC5424
    private String message;  // MSG payload        

    Message(Header h, StructuredData d, String m) {
        this.header = h;
        this.data = d;
        this.message = m;
    }

    @Override
    public String toString() {      
        // Null structured data is written as "-".
        String result = header + " " + SyslogUtils.getNilvalue(data);
        // The payload and its separating space are left out entirely when the message is null.
        return message == null? result : result + ' ' + message;
    }
    
}
