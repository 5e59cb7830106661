/*
 * Supplies spray-json formats so health check results can be marshalled as JSON. Status is written
 * and read as its string form, and attributes and the overall status use generated case-class
 * formats. A registry is written by running its checks and folding them into one overall status.
 * The registry format is write-only: reading one always throws.
 */
package com.daldatix.apidata.json

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import com.codahale.metrics.health.HealthCheckRegistry
import com.daldatix.apidata.appmonitoring.HealthCheckStatus
import com.daldatix.apidata.appmonitoring.HealthCheckStatus.{HealthCheckAttribute, Status}
import spray.json._

import scala.collection.JavaConverters._

trait HealthCheckJsonProtocol extends SprayJsonSupport with DefaultJsonProtocol {
  implicit object StatusFormat extends RootJsonFormat[Status] {


    override def write(obj: Status): JsValue = JsString(obj.asString)

    override def read(json: JsValue): Status = {
      val UP_STRING = HealthCheckStatus.UP.asString
      val ERROR_STRING = HealthCheckStatus.ERROR.asString
      json match {
        // The strings are bound to capitalized vals so the patterns compare against them as stable
        // identifiers; lowercase names would instead bind any string.
        case JsString(status) => status match {
          case UP_STRING => HealthCheckStatus.UP
          case ERROR_STRING => HealthCheckStatus.ERROR
          case _ => throw new DeserializationException("Unknown status: "+ status)
        }
        case x => throw new DeserializationException("Wrong type. Status should be a string: " + x)
      }
    }
  }

  implicit val monitoringAttributeFormat: RootJsonFormat[HealthCheckAttribute] = jsonFormat3(HealthCheckAttribute)
  implicit val serviceMonitoringStatusFormat: RootJsonFormat[HealthCheckStatus] = jsonFormat2(new HealthCheckStatus(_: Status, _: Seq[HealthCheckAttribute]))

  implicit val healthCheckRegistryJsonFormat: RootJsonFormat[HealthCheckRegistry] = new RootJsonFormat[HealthCheckRegistry] {
    override def write(healthChecks: HealthCheckRegistry): JsValue = {
      // The registered checks run again on every write.
      val results = healthChecks.runHealthChecks()
      val attributes = results.asScala.map(keyValue => {
        val (service, result) = keyValue
        HealthCheckAttribute(service, if (result.isHealthy) HealthCheckStatus.UP else HealthCheckStatus.ERROR, Option(result.getMessage))
      }).toSeq

      // One unhealthy check makes the overall status ERROR; an empty registry gives UP, because
      // forall on an empty Seq is true.
      val isAllUp = attributes.forall(_.status == HealthCheckStatus.UP)
      val status = if (isAllUp) HealthCheckStatus.UP else HealthCheckStatus.ERROR

      HealthCheckStatus(status, attributes).toJson
    }

    override def read(json: JsValue): HealthCheckRegistry = throw new DeserializationException("Cannot deserialize HealthCheckRegistry")
  }
}
