package com.daldatix.apidata.collector

import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.apidata.device.DeviceInfo

case class CollectorInfo(id: String, counter: Int)

/**
 * Information about the collector, and the networks that it is connected to
 * @param collectorInfo basic collector info
 * @param networks the networks to which this collector is connected to
 */
case class CollectorNetworkAssociation(collectorInfo: CollectorInfo, networks: List[Subnet]) {
  def id: String = collectorInfo.id

  /**
   * False whenever networks is empty.
   */
  def coversIp(ip: String) = networks.exists(_.isInRange(ip))

  /**
   * Checks if the supplied subnet overlaps (entirely) with one of the subnets of this collector
   * @param subnet the subnet to check
   * @return true if the subnet overlaps with the description of this collector, false otherwise
   */
  def overlaps(subnet: Subnet) = networks.exists(network => subnet.low >= network.low && subnet.high <= network.high)
}

object CollectorNetworkAssociation {
  /**
   * A single /0 subnet, which in CIDR terms spans every IPv4 address.
   */
  val AllNetworks = List(Subnet("0.0.0.0/0"))
}

/**
 * Sealed, so every state must be declared in this file, and matches on it are checked for
 * exhaustiveness.
 */
sealed trait CollectorState

object CollectorState {
  case object Active extends CollectorState
  case object Idle extends CollectorState
}

case class Collector(info: CollectorNetworkAssociation, state: CollectorState) {
  def id: String = info.id
  /**
   * Equal to info.collectorInfo, because id and counter are its only fields.
   */
  def asCollectorInfo: CollectorInfo = CollectorInfo(id, info.collectorInfo.counter)
  def isActive: Boolean = state == CollectorState.Active
}

case class CollectorWithAssociations(collector: Collector, associations: Set[DeviceInfo], lastSeenTimestamp: Long)
