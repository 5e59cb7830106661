package com.daldatix.server.channels.syslog;

import java.io.IOException;

/**
 * Defines a transport mechanism for sending syslog messages,
 * e.g. UDP or TCP.
 */
public interface Transport {
    
    /**
     * May throw IOException if the message cannot be delivered.
     */
    public void sendMessage(Message message) throws IOException;
    
    public void close ();

}
