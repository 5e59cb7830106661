/*
 * Classifies a device's monitoring status as monitored or as one of five not-monitored reasons,
 * grouped under two traits.
 */
package com.daldatix.server.devices

sealed trait DeviceMonitoringState
trait DeviceMonitored extends DeviceMonitoringState
/**
 * Matching on this trait covers all five shown non-monitored reasons at once.
 */
trait DeviceNotMonitored extends DeviceMonitoringState

case object Monitored extends DeviceMonitored
case object Unidentified extends DeviceNotMonitored
case object MonitoringSuspended extends DeviceNotMonitored
case object FailedToCommunicate extends DeviceNotMonitored
case object CollectorInactive extends DeviceNotMonitored
case object MonitoringDisabled extends DeviceNotMonitored
