package com.daldatix.server.sensor.models;

import com.daldatix.server.utils.io.DebugUtils;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Result of one execution step. It carries a value only when the status is OK, and a message
 * otherwise. Instances come only from the static factories because both constructors are private.
 */
public class ExecutionResult<T> {
	private static final Logger logger = LoggerFactory.getLogger(ExecutionResult.class);
	private final Status status;

	private final T retval;

	private final String notSupportedMessage;

	private final String errorMessage;
	
	// only available for "unordinary" errors
	private Exception associatedException;
	
	public static enum Status {
		OK,
		NOT_SUPPORTED,
		ERROR,
		// this status exists simply to differentiate, for example, a response that returned empty when no ordering can be found versus
		// an ordinary error response where we have no ordering, they need to be distinguished because of processing routines built
		// according to expected Statuses
		EMPTY,
	}
	
	/**
	 * An OK result keeps retval, which may be null, and stores no message or exception.
	 */
	public static <T> ExecutionResult<T> createOkResponse(T retval) {
		return new ExecutionResult<T>(Status.OK, retval, null, null, null);
	}
	
	public static <T> ExecutionResult<T> createNotSupportedResponse(String message) {
		return createNotSupportedResponse(message, false);
	}

	public static <T> ExecutionResult<T> createNotSupportedResponse(String message, boolean shouldLogError) {
		if (shouldLogError) {
			logger.error("Not supported message: " + message);
		} else if (logger.isDebugEnabled()) {
			logger.debug("Not supported message: " + message);
		}
		
		return new ExecutionResult<T>(Status.NOT_SUPPORTED, null, message, null);
	}

	public static <T> ExecutionResult<T> createErrorResponse(String message) {
		return new ExecutionResult<T>(Status.ERROR, null, null, message);
	}
	
	public static <T> ExecutionResult<T> createErrorResponse(Exception ex) {
		return createErrorResponse(ex, true);
	}

	/**
	 * When shouldLogError is true the full exception goes through DebugUtils. Otherwise only its
	 * message is logged, and only at debug level.
	 */
	public static <T> ExecutionResult<T> createErrorResponse(Exception ex, boolean shouldLogError) {
		if (shouldLogError) {
			DebugUtils.logError(logger,"Error response:", ex);
		} else if (logger.isDebugEnabled()) {
			logger.debug("Error response: " + ex.getMessage());
		}
		
		String message = ex.getMessage();
		// A non-null, non-empty exception message is stored as is. A null or "" message is
		// replaced with "Unknown cause for error.", so an error built from an exception always has
		// text.
		if (null != message && !Objects.equals(message, "")) {
		} else {
			if (shouldLogError) {
				logger.error("An empty message was received in the exception.");
			} else {
				logger.debug("An empty message was received in the exception.");
			}
			message = "Unknown cause for error.";
		}
		
		// The exception is kept so that getRetval can attach it as the cause.
		return new ExecutionResult<T>(Status.ERROR, null, null, message, ex);
	}
	
	/**
	 * An utility method to create reference copy of an ExecutionResult
	 *  
	 * @param executionResult the element to copy from
	 * @return a new instance, with a copy of the fields taken
	 */
	@SuppressWarnings("unchecked")
	public static <T> ExecutionResult<T> copyOf(ExecutionResult executionResult) {
		// Status is tested in the order ERROR, EMPTY, NOT_SUPPORTED, OK. A null status falls
		// through to the exception below.
		if(executionResult.isError()) {
			return new ExecutionResult<T>(Status.ERROR, null, null, executionResult.errorMessage, executionResult.associatedException); 
		}
		else if(executionResult.isEmpty()) {
			return new ExecutionResult<T>(Status.EMPTY, null, null, executionResult.errorMessage, executionResult.associatedException);
		}
		else if(executionResult.isNotSupported()) {
			return new ExecutionResult<T>(Status.NOT_SUPPORTED, null, executionResult.notSupportedMessage, executionResult.errorMessage, executionResult.associatedException);
		}
		else if(executionResult.isOk()) {
			// The cast is unchecked, so a type mismatch only shows up where the copied value is
			// used.
			return new ExecutionResult<T>(Status.OK, (T) executionResult.getRetval(), null, executionResult.errorMessage, executionResult.associatedException);
		}
		else {
			throw new IllegalArgumentException("executionResult cannot be copied! val: " + executionResult);
		}
	}

	/**
	 * An utility method to create a type-strict based response instance, of all kinds
	 * EXCEPT isOk() responses, for which there are available methods to create a specific
	 * response.
	 *  
	 * @param other the element to copy from
	 * @return a new instance, with a copy of the fields taken
	 */
	@SuppressWarnings("unchecked")
	public static <T> ExecutionResult<T> recreateNonOkResponse(ExecutionResult other) {
		// Unlike copyOf, this drops errorMessage for NOT_SUPPORTED and EMPTY, so an EMPTY result
		// loses the message it was created with.
		if(other.isError()) {
			return new ExecutionResult<T>(Status.ERROR, null, null, other.errorMessage, other.associatedException); 
		}
		else if(Objects.equals(other.status, Status.NOT_SUPPORTED)) {
			return new ExecutionResult<T>(Status.NOT_SUPPORTED, null, other.notSupportedMessage, null, other.associatedException);
		}
		else if(Objects.equals(other.status, Status.EMPTY)) {
			return new ExecutionResult<T>(Status.EMPTY, null, null, null, other.associatedException);
		}
		else {
			// Both OK results and a null status end here.
			throw new IllegalArgumentException("other must not be isOk");
		}
	}
	
	public static <T> ExecutionResult<T> createEmptyResultResponse(String message) {
		return new ExecutionResult<T>(Status.EMPTY, null, null, message);
	}

	private ExecutionResult(Status status, T retval, String notSupportedMessage, String errorMessage, Exception associatedException) {
		this.status = status;
		this.retval = retval;
		this.notSupportedMessage = notSupportedMessage;
		this.errorMessage = errorMessage;
		
		this.associatedException = associatedException;
	}
	
	/**
	 * This form leaves associatedException null.
	 */
	private ExecutionResult(Status status, T retval, String notSupportedMessage, String errorMessage) {
		this.status = status;
		this.retval = retval;
		this.notSupportedMessage = notSupportedMessage;
		this.errorMessage = errorMessage;
	}

	public Status getStatus() {
		return status;
	}

	public T getRetval() {
		// Every non-OK status throws, EMPTY included. For anything other than ERROR the text comes
		// from notSupportedMessage, which is null for EMPTY.
		if (!isOk()) {
			throw new RuntimeException("Should not access getRetval when the execution result is not Ok: " + (isError() ? errorMessage : notSupportedMessage), associatedException);
		}

		return retval;
	}

	public String getNotSupportedMessage() {
		return notSupportedMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	public Exception getAssociatedException() {
		return associatedException;
	}

	public boolean isOk() {
		return Objects.equals(status, Status.OK);
	}
	
	public boolean isError() {
		return Objects.equals(status, Status.ERROR);
	}
	
	public boolean isNotSupported() {
		return Objects.equals(status, Status.NOT_SUPPORTED);
	}
	
	public boolean isEmpty() {
		return status == Status.EMPTY;
	}	

	@Override
	public String toString() {
		if (this.isOk()) {
			return "ExecutionResult [retval=" + retval + "]";
		} else if (this.isError()) {
			return "ExecutionResult [errorMessage=" + errorMessage + "]";
		} else if (this.isNotSupported()) {
			return "ExecutionResult [notSupportedMessage=" + notSupportedMessage + "]";
		} else {
			// Reached only for EMPTY or a null status, so every field is printed.
			return "ExecutionResult [status=" + status + ", retval=" + retval + ", notSupportedMessage="
					+ notSupportedMessage + ", errorMessage=" + errorMessage + "]";
		}
	}
}
