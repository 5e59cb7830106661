/*
 * Exception subclass whose message and cause are optional, both defaulting to null.
 */
package com.daldatix.server.common.data

class DataException (message: String = null, cause: Throwable = null) extends Exception(message, cause)
