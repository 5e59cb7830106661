/*
 * Exception subclass whose message and cause are optional, both defaulting to null.
 */
package com.daldatix.server.rules.manager.factory

class RuleCompilationException(message: String = null, cause: Throwable = null) extends Exception(message, cause)
