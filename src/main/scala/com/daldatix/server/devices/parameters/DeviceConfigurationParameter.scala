/*
 * Describes one configurable device setting: a category, an identifier, a display name, a
 * description and a typed default value.
 */
package com.daldatix.server.devices.parameters

final case class DeviceConfigurationParameter[A](
                                                  categoryName: String,
                                                  parameterName: String,
                                                  parameterFriendlyName: String,
                                                  parameterDescription: String,
                                                  defaultValue: A)
