package com.daldatix.server.utils.io;

import com.daldatix.apidata.time.TimeSpan;

import java.net.InetAddress;
import java.net.SocketImpl;

/**
 * Port reachability checks, direct or via a proxy.
 */
public interface INetworkUtils {
	/**
	 * Checks if a given port is open on a specific InetAddress.
	 *
	 * @param addr    The address on which the port should be checked.
	 * @param timeout the maximum amount of time to wait for the open.
	 * @param port    The specific port to check.
	 * @return true if the port is open.
	 */
	boolean isPortOpen(InetAddress addr, TimeSpan timeout, int port);

	boolean isPortOpenViaProxy(String host, int port, SocketImpl proxy);
}
