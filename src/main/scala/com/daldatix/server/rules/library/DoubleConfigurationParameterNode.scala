/*
 * Declares a rule node that mixes ConfigParameterNode with DoubleConstant and is identified only
 * by parameterName.
 */
package com.daldatix.server.rules.library

case class DoubleConfigurationParameterNode(parameterName: String) extends ConfigParameterNode with DoubleConstant
