package com.daldatix.server.sensor.snmp.exception;

/**
 * This Exception class provides error specific message for general errors.
 * 
 * 
 */
public class DaldatixException extends Exception {
	/**
	 * Kept for serialization compatibility; changing it breaks deserialising exceptions written
	 * with the old value.
	 */
	private static final long serialVersionUID = -3966072538636398368L;
	String m_errorMessage;

	/**
	 * Constructor to create an empty object of this exception.
	 */
	public DaldatixException() {
		// Default text returned by toString when no message is given; getMessage stays null here.
		this.m_errorMessage = "Unknown error.";
	}

	/**
	 * Constructor to create an object of this exception class with the provided
	 * error message.
	 * 
	 * @param errMsg
	 *            Error specific message to be used as for describing what
	 *            exactly happened to to error raised.
	 */
	public DaldatixException(String errMsg) {
		super(errMsg);
		this.m_errorMessage = errMsg;
	}

	/**
	 * Method overridden to return error message instead of some garbage.
	 * 
	 * @return String containing descriptive error message.
	 */
	@Override
	public String toString() {
		// Returns the stored text rather than class name plus message, so a null message prints as
		// "null".
		return this.m_errorMessage;
	}
}
