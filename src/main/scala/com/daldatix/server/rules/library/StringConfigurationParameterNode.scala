/*
 * Mixes ConfigParameterNode with StringConstant; the override keyword requires the parent to
 * declare parameterName.
 */
package com.daldatix.server.rules.library

case class StringConfigurationParameterNode(override val parameterName: String) extends ConfigParameterNode with StringConstant
