package com.daldatix.server.sensor.snmp.exception;

/**
 * Used to represent error during processing of an invalid OID.
 * 
 * 
 */
public class InvalidOIDException extends DaldatixException {

	/**
	 * Kept for serialization compatibility; changing it breaks deserialising exceptions written
	 * with the old value.
	 */
	private static final long serialVersionUID = 5189165398655577501L;
	/**
	 * This field hides the parent's field of the same name, so toString reads this copy, not the
	 * parent's.
	 */
	private String m_errorMessage;

	/**
	 * Constructor to create an object of InvalidOIDException class.
	 */
	public InvalidOIDException() {
		// Only this class's copy gets the default text; the parent's field keeps "Unknown error.".
		m_errorMessage = "Invalid OID supplied.";
	}

	/**
	 * Constructor to create an object of InvalidOIDException class with a
	 * descriptive message.
	 * 
	 * @param errMsg
	 *            Descriptive error message.
	 */
	public InvalidOIDException(String errMsg) {
		// Passing the message up keeps the parent's copy and this class's copy in step.
		super(errMsg);
		m_errorMessage = errMsg;
	}

	/**
	 * Method overridden explicitly to ensure that if a descriptive error is not
	 * supplied, a generic message is displayed.
	 * 
	 * @return String containing descriptive error message.
	 */
	@Override
	public String toString() {
		return m_errorMessage;
	}
}
