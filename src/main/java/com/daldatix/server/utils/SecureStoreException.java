package com.daldatix.server.utils;

/**
 * Thrown when the secure store cannot be opened or read.
 */
public class SecureStoreException extends RuntimeException {

	public SecureStoreException(String message) {
		super(message);
	}

	public SecureStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
