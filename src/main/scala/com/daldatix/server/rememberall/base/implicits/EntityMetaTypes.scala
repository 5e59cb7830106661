/*
 * Type aliases that name the roles of entity metadata values.
 */
package com.daldatix.server.rememberall.base.implicits

trait EntityMetaTypes {
  type DeviceIdType = String
  type DomainType = String

  type CustomerIdType = String

  type SampleId = Long
}
