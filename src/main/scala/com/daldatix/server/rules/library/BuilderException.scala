/*
 * Base exception for condition-building failures, carrying only a message.
 */
package com.daldatix.server.rules.library

class BuilderException(msg: String) extends Exception(msg)
