/*
 * A config-parameter node holding only a name, private to this package.
 */
package com.daldatix.server.rules.library

private case class UntypedConfigurationParameterNode(parameterName: String) extends ConfigParameterNode
