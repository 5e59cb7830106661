/*
 * Immutable record that carries a single customer identifier string.
 */
package com.daldatix.apidata.service

final case class SystemProperties(customerId: String)
