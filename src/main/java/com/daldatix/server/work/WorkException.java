/*
 * Unchecked exception that WorkManagerImpl throws when work cannot be scheduled or submitted.
 */
package com.daldatix.server.work;

public class WorkException extends RuntimeException{
	WorkException(String err){
		super (err);
	}
}
