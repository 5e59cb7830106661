/*
 * Finds the host's non-loopback IPv4 addresses, caches them, and builds display strings from the
 * first one. The constructor runs the scan once. The scan throws when no address qualifies, so an
 * instance that was built without error holds a non-empty cached list. getMainIpAddress, toString
 * and getCompleteName read that list. Later calls to getDeviceAddresses scan the interfaces again
 * and replace the cache only when the new list differs.
 */
package com.daldatix.server.sensor.models.integration.networkinfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents the sensor itself.
 */
public class DaldatixForItSensorDeviceModel {
	private static final Logger logger = LoggerFactory.getLogger(DaldatixForItSensorDeviceModel.class);

	/**
	 * Holds the last non-empty scan result. It stays the same object when a later scan finds the
	 * same addresses in the same order.
	 */
	transient List<InetAddress> cachedHostAddresses;

	public DaldatixForItSensorDeviceModel() {
		getDeviceAddresses();
	}
	
	/**
	 * This method returns all non-loopback IPv4 addresses of the daldatix server.
	 * 
	 * @return List<InetAddress>
	 */
	public List<InetAddress> getDeviceAddresses() {
        List<InetAddress> result = new ArrayList<>();
        try {
        	Enumeration<NetworkInterface> ownNics = NetworkInterface.getNetworkInterfaces();
        	while(ownNics.hasMoreElements()) {
        		NetworkInterface ownNic = ownNics.nextElement();
        		Enumeration<InetAddress> addresses = ownNic.getInetAddresses();
        		while(addresses.hasMoreElements()) {
        			InetAddress ownIp = addresses.nextElement();
        			// A 4-byte raw address is IPv4. IPv6 addresses have 16 bytes and are skipped,
        			// and so are loopback addresses.
        			if(! ownIp.isLoopbackAddress() && ownIp.getAddress().length == 4) {
        				result.add(ownIp);
        			}
        		}
        	}

            if (result.isEmpty()) {
                logger.error("No legitimate sensor IP found.");
                // This is thrown inside the try, so the catch below also logs it and replaces it
                // with a new RuntimeException that has the same message.
                throw new RuntimeException("Failed to find the sensor's IP.");
            } else if (null == cachedHostAddresses || !Objects.equals(cachedHostAddresses, result)) {
                logger.info("Found new sensor IPs - " + result);
                // List equality compares elements in order, so the same addresses reported in a
                // different interface order still count as new and are logged.
                cachedHostAddresses = result;
            }
        } catch (Exception ex) {
            logger.error("A failure has occurred while trying to find the sensor's IP.", ex);
            throw new RuntimeException("Failed to find the sensor's IP.");
        }
        // Returns the cached list rather than the local one, so callers get the same list object
        // as long as the addresses have not changed.
        return cachedHostAddresses;
    }

	@Override
	public String toString() {
		return "DaldatixServer [cachedHostAddress=" + (null != getMainIpAddress() ? getMainIpAddress() : null) + "]";
	}
	
	public String getCompleteName() {
		return String.format("daldatix server (%s)", getMainIpAddress().getHostAddress());
	}
	
	/**
	 * Returns the first cached address of the server, or null if none was cached.
	 */
	public InetAddress getMainIpAddress() {
		// get(0) never sees an empty list, because the cache is only assigned from a non-empty
		// scan result.
		return cachedHostAddresses == null ? null : cachedHostAddresses.get(0);
	}

	public String getUid() {
		return "c7e96c35-f7bf-4220-9947-99ab0a963838";
	}
}
