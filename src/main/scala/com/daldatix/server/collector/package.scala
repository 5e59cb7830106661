/*
 * Defines String aliases for the collector and device identifiers used across the collector
 * package.
 */
package com.daldatix.server

package object collector {
  type CollectorId = String
  type DeviceId = String
}
