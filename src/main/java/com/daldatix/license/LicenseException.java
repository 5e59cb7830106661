/*
 * Root of the license exceptions; every constructor funnels into the two-argument form, passing
 * null for any part left out.
 */
package com.daldatix.license;

/**
 * Base class for all license related exceptions
 * 
 */
public class LicenseException extends Exception {
	
	public LicenseException() {
		this(null, null);
	}
	
	public LicenseException(String message) {
		this(message, null);
	}
	
	public LicenseException(Throwable cause) {
		this(null, cause);
	}
	
	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}

}
