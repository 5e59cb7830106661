/*
 * Sends syslog messages over one TCP socket, opened in the constructor on port 514 by default,
 * with a byte-count prefix before each message.
 */
package com.daldatix.server.channels.syslog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class TCPTransport implements Transport {

    private Socket socket;

    public TCPTransport(String server, int port) throws IOException {
        this.socket = new Socket(server, port);
    }

    public TCPTransport(String server) throws IOException {
        this(server, 514);
    }

    @Override
    public void close() {
        try {
            // Close errors are swallowed, so close never throws.
            this.socket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void sendMessage(Message message) throws IOException {
        // Bytes use the platform default charset, and the prefix counts bytes, not characters,
        // e.g. a 120-byte message goes out as "120 " followed by the 120 bytes.
        byte[] data = message.toString().getBytes();
        String length = Integer.toString(data.length) + ' ';
        byte[] send = length.getBytes();
        
        OutputStream output = socket.getOutputStream();
        output.write(send);
        output.write(data);
    }
    
    /**
     * Demo entry point that sends two messages to a sample host on port 6514, the second with
     * structured data; it never closes the client.
     */
    public static void main (String[] agrs ) throws IOException {
        SyslogClient syslog = new SyslogClient();
        syslog.addTransport(new TCPTransport("syslog.example", 6514));
        
        StructuredData data = new StructuredData();
        SDElement element = new SDElement("origin");
        element.addSDParam(new SDParam("software", "test"));
        data.addElement(element);      
        
        syslog.log(Facility.KERNEL, Severity.CRITICAL, "tls", "test", null, "we are testing TCPTransport");
        syslog.log(Facility.KERNEL, Severity.CRITICAL, "tls", "test", data, "we are testing TCPTransport with data");
    }

}
