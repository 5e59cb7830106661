package com.daldatix.server.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

public class DebugUtils {

	/**
	 * Shared, thread-safe set of types whose occurrences logError suppresses; a subclass of a
	 * listed type is also suppressed.
	 */
	public static final ConcurrentLinkedQueue<Class<? extends Exception>> UNINTERESTING_EXCEPTIONS = new ConcurrentLinkedQueue<Class<? extends Exception>>();
	
	/**
	 * Receives a stack trace and outputs a printed formatted version of it.
	 * 
	 * @param stackTrace
	 *            The stack trace in array form.
	 * @return A printed stack trace.
	 */
	public static String printStackTrace(StackTraceElement[] stackTrace) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement elem : stackTrace) {
			// Each frame becomes "\tat frame\n", mirroring printStackTrace's layout; an empty
			// array gives an empty string.
			sb.append("\tat " + elem.toString() + "\n");
		}

		return sb.toString();
	}

	/**
	 * Logs an error log message if a certain type of exception is not present.
	 * 
	 * @param logger The logger to log into
	 * @param text Text to log in the error message.
	 * @param throwable The exception to log
	 */
	public static void logError(Logger logger, String text, Throwable throwable) {
		// Check if the exception or any underlying exception found in the stack trace is an uninteresting exception.
		boolean foundUninterestingException = containsException(throwable, UNINTERESTING_EXCEPTIONS);
		
		// If it not found, log the message
		if (!foundUninterestingException) {
			logger.error(text, throwable);
		}
	}
	
	/**
	 * Check whether the exception or any underlying exception is present in the stack trace which matches one of the given exceptions.
	 * @param throwable
	 * @param exceptionsToLookFor
	 * @return if an exception matching one of the given exceptions is found, then true is returned. Otherwise false.
	 */
	public static boolean containsException(Throwable throwable, Iterable<Class<? extends Exception>> exceptionsToLookFor) {
		// Null throwable or an empty list of types gives false.
		return null != getException(throwable, exceptionsToLookFor);
	}

	/**
	 * Returns the exception or any underlying exception is present in the stack trace which matches one of the given exceptions.
	 * @param throwable
	 * @param exceptionsToLookFor
	 * @return the first exception in the cause chain matching one of the given exceptions, or null if none matches.
	 */
	public static Throwable getException(Throwable throwable, Iterable<Class<? extends Exception>> exceptionsToLookFor) {
		// Walk the cause chain and return the first exception matching one of the given types.
		Throwable exceptionBeingChecked = throwable;
		// Checks the outermost exception first, so the closest match to the top of the chain wins.
		// A cycle in the cause chain with no match would loop forever.
		while (exceptionBeingChecked != null) {
			for (Class<? extends Exception> uninterestingEx : exceptionsToLookFor) {
				if (uninterestingEx.isAssignableFrom(exceptionBeingChecked.getClass())) {
					return exceptionBeingChecked;
				}
			}
			exceptionBeingChecked = exceptionBeingChecked.getCause();
		}
		
		return null;
	}

	/**
	 * Converts a throwable exception to a string, using the method <code>throwable.printStackTrace()</code>.
	 * @param throwable The throwable to convert
	 * @return The string representing the entire exception stack trace.
	 */
	public static String getEntireExceptionString(Throwable throwable) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Uses the platform default charset for both the PrintStream and the String, so the
			// encodings match.
			throwable.printStackTrace(new PrintStream(out));
			out.flush();
			out.close();
			return new String(out.toByteArray());
		} catch (IOException e) {
			// ByteArrayOutputStream does not throw on flush or close, so this branch is not
			// reached in practice.
			return "";
		}
	}
}
