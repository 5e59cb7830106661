/*
 * A data-free singleton Token, matched by identity like the other case-object tokens.
 */
package com.daldatix.server.rules.library

case object RIGHT_PAREN extends Token
