/*
 * Type-state builder that attaches device id, domain and customer id to an entity and yields its
 * padded wrapper. Phantom parameters Dev, Dom and Cust start as TPart, and each setter's =:=
 * evidence turns one of them to TFull, so only the order device id, domain, customer id, build
 * compiles.
 */
package com.daldatix.server.rememberall.base.implicits.padded

import com.daldatix.server.rememberall.base.DaldatixEntity
import com.daldatix.server.rememberall.base.implicits.{EntityBaseMeta, PaddedMeasurement}
import com.daldatix.server.rememberall.measurements.entities.base.MeasurementVersion2Base

sealed trait TPadded
sealed trait TFull extends TPadded
sealed trait TPart extends TPadded

object PaddedEntityBuilder {
  /**
   * Starts all three slots as TPart, with a factory that builds PaddedMeasurement.
   */
  def apply(measurement : MeasurementVersion2Base) = new PaddedEntityBuilder[MeasurementVersion2Base, PaddedMeasurement, TPart, TPart, TPart](measurement)((entity, meta) => new PaddedMeasurement(entity, meta))
}

class PaddedEntityBuilder[E <: DaldatixEntity, OUT <: PaddedEntity, Dev <: TPadded, Dom <: TPadded, Cust <: TPadded] private (entity : E, deviceId:Option[String], domain:Option[String], customerId:Option[String]) (implicit create : (E, EntityBaseMeta) => OUT) {
  protected def this(measurement : E)(implicit create : (E, EntityBaseMeta) => OUT)={
    this(measurement, None,None, None)(create)
  }

  /**
   * create is an implicit class parameter, so every new builder inherits the same factory.
   */
  def withDeviceId(deviceId:String)(implicit ev: Dev =:= TPart, ev1: Dom =:= TPart, ev2: Cust =:= TPart) = new PaddedEntityBuilder[E,OUT,TFull,TPart,TPart](entity, Option(deviceId),domain, customerId)
  def withDomain(domain:String)(implicit ev: Dev =:= TFull, ev1: Dom =:= TPart, ev2: Cust =:= TPart) = new PaddedEntityBuilder[E,OUT,TFull,TFull,TPart](entity, deviceId,Option(domain), customerId)
  def withCustomerId(customerId:String)(implicit ev: Dev =:= TFull, ev1: Dom =:= TFull, ev2: Cust =:= TPart) = new PaddedEntityBuilder[E,OUT,TFull,TFull,TFull](entity, deviceId,domain, Option(customerId))
  /**
   * Option(null) is None, so a null setter argument makes this .get throw.
   */
  def build(implicit ev: Dev =:= TFull, ev1: Dom =:= TFull, ev2: Cust =:= TFull) = create(entity,EntityBaseMeta(deviceId.get,domain.get, customerId.get))
}
