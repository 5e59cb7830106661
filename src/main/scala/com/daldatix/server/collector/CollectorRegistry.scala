/*
 * Tracks collectors in a concurrent map keyed by collector id, with a separate map holding each
 * one's last-seen time in epoch milliseconds. Registration stores a collector that is Active and
 * associated with all networks, then stamps the current time. State changes replace the stored
 * value with a copy. Lookups return list snapshots of the Active collectors, filtered by IP
 * coverage or subnet overlap.
 */
package com.daldatix.server.collector

import java.util.concurrent.ConcurrentHashMap

import com.daldatix.apidata.collector.CollectorNetworkAssociation.AllNetworks
import com.daldatix.apidata.collector.{Collector, CollectorInfo, CollectorNetworkAssociation, CollectorState}
import com.daldatix.apidata.collector.CollectorState.Active
import com.daldatix.apidata.dataobjects.net.Subnet
import com.typesafe.scalalogging.StrictLogging

import scala.collection.JavaConverters._

/**
 * Keeps the registered collectors, their state and when each was last seen.
 */
class CollectorRegistry() extends StrictLogging with ActiveCollectorFinder {
  private val collectors: ConcurrentHashMap[CollectorId, Collector] = new ConcurrentHashMap()
  /**
   * Epoch milliseconds of each collector's latest registration, as set by registerCollector.
   */
  val collectorLastSeenTimestamp: ConcurrentHashMap[CollectorId, Long] = new ConcurrentHashMap()

  /**
   * Copies the current values into a List, so later registry changes don't alter the returned
   * sequence.
   */
  def getCollectors(): Seq[Collector] = collectors.values().asScala.toList

  def findCollectorById(collectorId: CollectorId): Option[Collector] = Option(collectors.get(collectorId))

  def registerCollector(collectorInfo: CollectorInfo): Collector = {
    logger.debug(s"Welcoming Collector id ${collectorInfo.id}")
    // Every registration starts Active and associated with all networks, whatever the collector
    // was before.
    val collector = Collector(CollectorNetworkAssociation(collectorInfo, AllNetworks), CollectorState.Active)
    val collInfo = Option(collectors.get(collectorInfo.id))
    // The new collector is stored when no entry exists or the stored one differs, for example
    // after it moved to another state; an equal entry is kept.
    collInfo match {
      case None =>
        collectors.put(collectorInfo.id, collector)
      case Some(a) if a != collector =>
        collectors.put(collectorInfo.id, collector)
      case _ =>
    }
    changeCollectorState(collectorInfo, CollectorState.Active)
    collectorLastSeenTimestamp.put(collector.id, System.currentTimeMillis())
    collector
  }

  def removeCollector(collectorId: CollectorId): Unit = {
    collectors.remove(collectorId)
  }

  /**
   * Unknown ids are ignored, and a collector already in newState is neither logged nor rewritten.
   * Otherwise a copy with the new state replaces it, and replace does nothing if the id was
   * removed in between.
   */
  def changeCollectorState(collectorInfo: CollectorInfo, newState: CollectorState): Unit = {
    val collToChange = Option(collectors.get(collectorInfo.id))
    collToChange match {
      case Some(collector) =>
        if (collector.state != newState) {
          logger.info(s"Collector ${collectorInfo.id} changed state from ${collector.state} to ${newState}")
          collectors.replace(collectorInfo.id, collector.copy(state = newState))
        }
      case None =>
    }
  }

  /**
   * Logs every entry, then keeps the Active collectors whose association covers the IP.
   */
  override def findActiveCollectors(ip: String): List[Collector] = {

    collectors.asScala.foreach(c => logger.info("findActiveCollectors Traversing collector {}", c))
    collectors.values().asScala.filter(_.state == Active).filter(_.info.coversIp(ip)).toList
  }
  
  def getActiveCollectors(): List[Collector] = {

    collectors.asScala.foreach(c => logger.info("findActiveCollectors Traversing collector {}", c))
    collectors.values().asScala.filter(_.state == Active).toList
  }

  /**
   * Keeps the Active collectors whose association overlaps the subnet.
   */
  def findActiveCollectorsBySubnet(subnet: Subnet): List[Collector] = {
    collectors.asScala.foreach(c => logger.info("findActiveCollectorsBySubnet Traversing collector {}", c))
    collectors.asScala.values.filter(_.state == Active).filter(_.info.overlaps(subnet)).toList
  }

  def removeAllCollectors(): Unit = collectors.clear()
  
  /**
   * Returns -1 for an id that has never registered.
   */
  def getLastSeenTimestamp(collectorId: CollectorId): Long = Option(collectorLastSeenTimestamp.get(collectorId)).getOrElse(-1L)
}
