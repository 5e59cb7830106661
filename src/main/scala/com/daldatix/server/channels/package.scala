/*
 * Implicitly turns a string name into a ChannelParameterKey whose flag is false.
 */
package com.daldatix.server

package object channels {
  implicit def stringToParameterKey(name: String): ChannelParameterKey = ChannelParameterKey(name, false)
}
