/*
 * Sends each syslog message as one UDP datagram to a host resolved once in the constructor, on
 * port 514 by default.
 */
package com.daldatix.server.channels.syslog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Transport that uses UDP to send syslog messages
 */
public class UDPTransport implements Transport {

    private int port;
    private DatagramSocket socket;
    private InetAddress server;

    public UDPTransport(String server, int port) throws SocketException, UnknownHostException {
        this.server = InetAddress.getByName(server);
        this.port = port;
        // An unbound socket on an ephemeral local port, reused for every send.
        this.socket = new DatagramSocket();
    }

    public UDPTransport(String server) throws SocketException, UnknownHostException {
        this(server, 514);
    }

    @Override
    public void sendMessage(Message message) throws IOException {
        // The whole rendered message, encoded in the platform default charset, goes in one
        // datagram with no length prefix.
        byte[] data = message.toString().getBytes();
        DatagramPacket packet = new DatagramPacket(data, data.length, server, port);
        socket.send(packet);
    }

    /**
     * Closes the datagram socket.
     */
    @Override
    public void close() {
        socket.close();
    }

}
