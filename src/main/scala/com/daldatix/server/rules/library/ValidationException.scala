/*
 * A case class exception whose message is passed straight to Exception as its detail message.
 */
package com.daldatix.server.rules.library

case class ValidationException(msg: String) extends Exception(msg) {}
