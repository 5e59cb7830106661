package com.daldatix.server.common

/**
 * Each flag is one bit, so 6 means syslog plus email.
 */
case class AlertNotificationSettings(value: Int) {

  def isEmail: Boolean = {
    (value & AlertNotificationSettings.EMAIL) == AlertNotificationSettings.EMAIL
  }

  def isSyslog: Boolean = {
    (value & AlertNotificationSettings.SYSLOG) == AlertNotificationSettings.SYSLOG
  }

  def isSnmp: Boolean = {
    (value & AlertNotificationSettings.SNMP) == AlertNotificationSettings.SNMP
  }

  def isServiceNow: Boolean = {
    (value & AlertNotificationSettings.SERVICE_NOW) == AlertNotificationSettings.SERVICE_NOW
  }

}

/**
  * Alert notification type is constructed using flags of values that are powers of 2, so that we could potentially
  * use a single numeric value to represent multiple notification types.
  */
object AlertNotificationSettings {

  val NONE = 0
  val SERVICE_NOW = 1
  val SYSLOG = 2
  val EMAIL = 4
  val SNMP = 8
  val ALL = SERVICE_NOW | SYSLOG | EMAIL | SNMP

  /**
   * ALL is 15, so this yields all 16 settings from 0 to 15, one per subset of the four flags.
   */
  def allCombinations(): Seq[AlertNotificationSettings] = {
    (NONE to ALL).map { value => AlertNotificationSettings(value) }
  }

  /**
   * Non-numeric input throws NumberFormatException, and numbers above 15 are accepted unchanged.
   */
  def fromString(value: String): AlertNotificationSettings = AlertNotificationSettings(value.toInt)
}
