/*
 * A data-free singleton Token; every use refers to the same object.
 */
package com.daldatix.server.rules.library

case object LEFT_PAREN extends Token
