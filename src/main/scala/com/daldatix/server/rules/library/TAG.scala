/*
 * A data-free singleton Token; pattern matches test for this one object.
 */
package com.daldatix.server.rules.library

case object TAG extends Token
