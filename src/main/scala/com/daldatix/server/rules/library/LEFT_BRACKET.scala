/*
 * A single shared Token instance with no data, matched directly by its object name.
 */
package com.daldatix.server.rules.library

case object LEFT_BRACKET extends Token
