/*
 * Models device settings as typed name/value pairs, each tagged with a group string and a type
 * string taken from two constant objects. The companion indexes parameters by name into a map, and
 * an implicit wrapper on that map reads one value back with a default.
 */
package com.daldatix.apidata.device

import org.joda.time.Duration

case class DoubleDeviceParameter(name: String, value: Double, parameterGroup: String) extends DeviceParameter[Double] {
  /**
   * Each case class returns its own DeviceParameterType string, so the tag matches the value's
   * Scala type.
   */
  override def parameterType = DeviceParameterType.DOUBLE_PARAMETER
}

case class IntDeviceParameter(name: String, value: Int, parameterGroup: String) extends DeviceParameter[Int] {
  override def parameterType = DeviceParameterType.INT_PARAMETER
}

case class BooleanDeviceParameter(name: String, value: Boolean, parameterGroup: String) extends DeviceParameter[Boolean] {
  override def parameterType = DeviceParameterType.BOOLEAN_PARAMETER
}

case class StringDeviceParameter(name: String, value: String, parameterGroup: String) extends DeviceParameter[String] {
  override def parameterType = DeviceParameterType.STRING_PARAMETER
}

case class DurationDeviceParameter(name: String, value: Duration, parameterGroup: String) extends DeviceParameter[Duration] {
  override def parameterType = DeviceParameterType.DURATION_PARAMETER
}

object ParameterGroup {
  val SSH_CONNECTION = "Ssh"
  val SNMP_CONNECTION = "Snmp"
  val HTTP_CONNECTION = "Http"
  val HTTPS_CONNECTION = "Https"
  val RESOURCE_MONITORING = "resource_test"
  val GENERAL = "general"
}

object DeviceParameterType {
  val DOUBLE_PARAMETER = "double"
  val INT_PARAMETER = "int"
  val BOOLEAN_PARAMETER = "boolean"
  val STRING_PARAMETER = "string"
  val DURATION_PARAMETER = "duration"
}

/**
 * A named device parameter with a typed value, belonging to a parameter group.
 */
trait DeviceParameter[A] {
  def parameterType: String

  def name: String

  def value: A

  def parameterGroup: String
}

object DeviceParameter {
  /**
   * With duplicate names toMap keeps the last, so two "port" entries of 22 then 2222 map "port" to
   * 2222.
   */
  def apply(params: Seq[DeviceParameter[_]]): Map[String, DeviceParameter[_]] = params.map(dp ⇒ dp.name -> dp).toMap

  implicit class DeviceParametersHelper(val params: Map[String, DeviceParameter[_]]) extends AnyVal {
    /**
     * The default is by-name, so it is evaluated only when the name is absent.
     */
    def getParameter[A](parameterName: String, defaultValue: ⇒ A): A = {
      params.get(parameterName) match {
        // A is erased, so any stored parameter matches here; callers must request the type it was
        // built with.
        case Some(p: DeviceParameter[A] @unchecked) => p.value
        case _ => defaultValue
      }
    }
  }
}
