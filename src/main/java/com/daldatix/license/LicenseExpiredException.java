package com.daldatix.license;

/**
 * Represents an daldatix license that has expired.
 *
 */
public class LicenseExpiredException extends LicenseException {
	
	/**
	 * All expirations share this fixed message.
	 */
	public LicenseExpiredException() {
		super("daldatix license has expired");
	}
}
