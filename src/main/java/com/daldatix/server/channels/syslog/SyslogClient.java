/*
 * Fans one syslog message out to every registered transport. log builds the message once through
 * createMessage and then sends it over each transport in order. An IOException from one transport
 * stops the loop, so later transports get nothing. close closes every transport.
 */
package com.daldatix.server.channels.syslog;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class SyslogClient {

    private List<Transport> transports = new ArrayList<Transport>();

    public SyslogClient() {}
    
    /**
     * Convenience constructor that registers one UDP transport on port 514.
     */
    public SyslogClient(String serverAddress) throws SocketException,
            UnknownHostException {
        this.transports.add(new UDPTransport(serverAddress));
    }

    public void addTransport(Transport transport) {
        this.transports.add(transport);
    }

    public void log(Facility facility, Severity severity, String appName,
            String msgid, StructuredData data, String msg) throws IOException {
        Message message = createMessage(facility, severity, appName, msgid,
                data, msg);

        for (Transport transport : transports) {
            transport.sendMessage(message);
        }
    }

    public void close() {
        for (Transport transport : transports) {
            transport.close();
        }
    }

    public Message createMessage(Facility facility, Severity severity,
            String appName, String msgid, StructuredData data, String msg) {
        return new Message(Header.createHeader(facility, severity, appName,
                msgid), data, msg);
    }

}
