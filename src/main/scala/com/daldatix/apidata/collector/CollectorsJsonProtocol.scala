/*
 * Supplies spray-json formats for collector types on top of the shared JsonProtocol. Subnets
 * travel as their CIDR string and collector states as their toString names. Three two-field
 * case-class formats are derived with jsonFormat2. The collector-with-associations format only
 * writes: it nests the collector's own JSON, gives the last-seen millisecond timestamp both raw
 * and as an ISO instant, and flattens each association to three string fields. The companion
 * object lets callers import these implicits without mixing in the trait.
 */
package com.daldatix.apidata.collector

import java.time.Instant
import java.time.format.DateTimeFormatter

import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.apidata.json.JsonProtocol
import spray.json._

trait CollectorsJsonProtocol extends JsonProtocol {
  implicit object SubnetFormat extends RootJsonFormat[Subnet] {
    override def write(obj: Subnet): JsValue = JsString(obj.getCidrSignature)

    override def read(json: JsValue): Subnet = {
      // Non-string JSON fails in convertTo before any Subnet is built.
      Subnet(json.convertTo[String])
    }
  }

  implicit object CollectorStateFormat extends RootJsonFormat[CollectorState] {
    override def write(obj: CollectorState): JsValue = JsString(obj.toString)

    override def read(json: JsValue): CollectorState = json match {
      // Matching against each state's toString mirrors write, so values round-trip; any other
      // string or non-string value raises a DeserializationException naming the "state" field.
      case JsString(str) if str == CollectorState.Active.toString => CollectorState.Active
      case JsString(str) if str == CollectorState.Idle.toString   => CollectorState.Idle
      case _ =>
        throw DeserializationException(s"Value $json is unexpected for field", fieldNames = "state" :: Nil)
    }
  }

  implicit val collectorInfoFormat = jsonFormat2(CollectorInfo)

  implicit val collectorNetworkAssociationFormat = jsonFormat2(CollectorNetworkAssociation.apply)

  implicit val collectorFormat = jsonFormat2(Collector)

  // Write-only format: the collector plus a summary of its associated devices
  implicit val collectorWithAssociationsFormat = new RootJsonFormat[CollectorWithAssociations] {
    // A timestamp of 0 writes last_seen_date_time as "1970-01-01T00:00:00Z".
    override def write(obj: CollectorWithAssociations): JsValue = JsObject(
      "collector" -> obj.collector.toJson,
      "last_seen_timestamp" -> JsNumber(obj.lastSeenTimestamp),
      "last_seen_date_time" -> JsString(
        DateTimeFormatter.ISO_INSTANT
          .format(Instant.ofEpochMilli(obj.lastSeenTimestamp))
      ),
      "associated_devices" -> JsArray(
        obj.associations
          .map(
            d =>
              JsObject(
                "device_id"  -> JsString(d.deviceId),
                "name"       -> JsString(d.name),
                "ip_address" -> JsString(d.ipAddress)
            )
          )
          .toVector
      )
    )

    // Reading always throws NotImplementedError, so this format is used only for outgoing JSON.
    override def read(json: JsValue): CollectorWithAssociations =
      throw new NotImplementedError(
        "CollectorWithAssociations should not be deserialized as it's not received from any API call"
      )
  }
}

object CollectorsJsonProtocol extends CollectorsJsonProtocol
