/*
 * Converts device models to and from spray-json objects with snake_case keys. Two hand-written
 * formats cover the full device, with parameters and monitoring commands, and the lighter device,
 * which carries simple labels. Both write missing optional values as JSON null and read their
 * required fields with one positional pattern match. The extended-info format adds monitoring
 * status, alert counts and optional commands to a device's JSON, and reads the same object back as
 * a SimpleDevice. Implicit label converters connect the label types that the two device shapes
 * use.
 */
package com.daldatix.apidata.device

import java.net.InetAddress

import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.apidata.label.LabelJsonProtocol
import com.daldatix.apidata.server.models._
import com.daldatix.apidata.ApiJsonProtocols._
import org.joda.time.format.{ DateTimeFormatter, ISODateTimeFormat }
import spray.json._

trait DeviceJsonProtocol extends JsonProtocol with LabelJsonProtocol {

  implicit val knownDeviceFormat = jsonFormat2(KnownDevice)
  implicit val deviceStatusFormat = jsonFormat3(DeviceStatus)
  implicit object ApiDeviceJsonFormat extends RootJsonFormat[ParameterizedDevice] {
    /**
     * Parameters and labels are passed explicit formats rather than implicit lookup, and the same
     * explicit formats are used in read so both directions agree.
     */
    override def write(device: ParameterizedDevice): JsValue = {
      JsObject(
        "id" -> JsString(device.id),
        "name" -> JsString(device.name),
        "ip_address" -> JsString(device.ipAddress.getHostAddress),
        "parameters" -> device.parameters.toJson(mapFormat(StringJsonFormat, DeviceParameterFormat)),
        "monitoring_commands" -> device.monitoringCommands.toJson,
        "tags" -> JsObject(device.tags.map { case (key, value) => key -> JsString(value) }),
        "monitoring_enabled" -> JsBoolean(device.monitoringEnabled),
        "disable_type" -> { if (device.disableType.isDefined) JsString(device.disableType.get) else JsNull },
        "last_interrogation" -> device.lastInterrogation.map(dt => JsString(dateTimeFormatter.print(dt))).getOrElse(JsNull),
        "labels" -> JsArray(device.labels.map(_.toJson(NonUniqueLabelFormat)).toVector),
        "last_seen" -> device.lastSeen.map(dt => JsString(dateTimeFormatter.print(dt))).getOrElse(JsNull),
        "created_at" -> JsString(dateTimeFormatter.print(device.createdAt)))
    }
    /**
     * Optional fields are pulled out one at a time, so a missing or null value becomes None
     * instead of failing the positional match below.
     */
    override def read(json: JsValue): ParameterizedDevice = {
      val jsonObject = json.asJsObject
      val lastInterrogationFields = jsonObject.getFields("last_interrogation")
      val lastInterrogation = convertTimestamp(lastInterrogationFields)
      // Write emits last_seen, so this format's own output carries it back.
      val lastSeenFields = jsonObject.getFields("last_seen")
      val lastSeen = convertTimestamp(lastSeenFields)
      val createdAtFields = jsonObject.getFields("created_at")
      val createdAt = convertTimestamp(createdAtFields)
      val disableTypeFields = jsonObject.getFields("disable_type")
      val disableType: Option[DisableType.DisableType] = convertDisableType(disableTypeFields)
      // getFields returns only the keys that are present, in the order asked for, so a missing key
      // or a wrong JSON type (for example "monitoring_enabled": "true") breaks this Seq pattern
      // and throws a MatchError.
      val Seq(JsString(id), JsString(name), JsString(ipAddress), parameters, JsObject(tags),
        JsBoolean(monitoringEnabled), labels, monitoringCommands) = jsonObject.getFields("id", "name", "ip_address", "parameters", "tags",
        "monitoring_enabled", "labels", "monitoring_commands")

      ParameterizedDevice(id, name, InetAddress.getByName(ipAddress), tags.mapValues(_.convertTo[String]),
        monitoringEnabled, disableType, lastInterrogation, labels.convertTo[Seq[NonUniqueLabel]](seqFormat(NonUniqueLabelFormat)),
        parameters.convertTo[Map[String, DeviceParameter[_]]](mapFormat(StringJsonFormat, DeviceParameterFormat)), lastSeen,
        monitoringCommands.convertTo[Set[String]], createdAt.get)
    }
  }

  implicit val addDeviceFormat = jsonFormat6(AddDevice)
  implicit val devicePatchFormat = jsonFormat4(DevicePatch)
  implicit object simpleDeviceFormat extends RootJsonFormat[SimpleDevice] {
    /**
     * Labels are narrowed to id and name before writing, so any other label data is left out of
     * this shape.
     */
    override def write(device: SimpleDevice): JsValue = {
      JsObject(
        "id" -> JsString(device.id),
        "name" -> JsString(device.name),
        "ip_address" -> JsString(device.ipAddress.getHostAddress),
        "tags" -> JsObject(device.tags.map { case (key, value) => key -> JsString(value) }),
        "monitoring_enabled" -> JsBoolean(device.monitoringEnabled),
        "disable_type" -> { if (device.disableType.isDefined) JsString(device.disableType.get) else JsNull },
        "last_interrogation" -> device.lastInterrogation.map(dt => JsString(dateTimeFormatter.print(dt))).getOrElse(JsNull),
        "labels" -> JsArray(device.labels.map(_.toSimpleLabel).map(_.toJson).toVector),
        "last_seen" -> device.lastSeen.map(dt => JsString(dateTimeFormatter.print(dt))).getOrElse(JsNull),
        "created_at" -> JsString(dateTimeFormatter.print(device.createdAt)))
    }
    /**
     * Same scheme as the full-device read, without parameters or monitoring_commands; extra keys
     * in the object are ignored because fields are fetched by name.
     */
    override def read(json: JsValue): SimpleDevice = {
      val jsonObject = json.asJsObject
      val lastInterrogationFields = jsonObject.getFields("last_interrogation")
      val lastInterrogation = convertTimestamp(lastInterrogationFields)
      val createdAtFields = jsonObject.getFields("created_at")
      val createdAt = convertTimestamp(createdAtFields)
      val lastSeenFields = jsonObject.getFields("last_seen")
      val lastSeen = convertTimestamp(lastSeenFields)
      val disableTypeFields = jsonObject.getFields("disable_type")
      val disableType: Option[DisableType.DisableType] = convertDisableType(disableTypeFields)
      val Seq(JsString(id), JsString(name), JsString(ipAddress), JsObject(tags),
        JsBoolean(monitoringEnabled), labels) = jsonObject.getFields("id", "name", "ip_address", "tags",
        "monitoring_enabled", "labels")

      // Each label read back becomes a UserLabel with an empty set, so writing and then reading a
      // SimpleDevice does not restore what toSimpleLabel dropped.
      SimpleDevice(id, name, InetAddress.getByName(ipAddress), tags.mapValues(_.convertTo[String]),
        monitoringEnabled, disableType, lastInterrogation, labels.convertTo[Seq[SimpleLabel]].map(_.toNonUniqueLabel), lastSeen, createdAt.get)
    }
  }
  /**
   * Only a single JSON string counts as a disable type; null, an absent key or any other JSON type
   * gives None.
   */
  def convertDisableType(disableType: Seq[JsValue]): Option[DisableType.DisableType] = {
    disableType match {
      case Seq(JsString(reason)) => Some(reason)
      case _ => None
    }
  }

  implicit object ExtendedDeviceInfoJsonFormat extends RootJsonFormat[ExtendedDeviceInfo] {
    val dateTimeFormatter: DateTimeFormatter = ISODateTimeFormat.basicDateTimeNoMillis()
    /**
     * Maps are joined left to right and a later key overwrites an earlier one, so the added keys
     * take precedence over matching keys in the device JSON.
     */
    override def write(ex: ExtendedDeviceInfo): JsValue =
      JsObject(
        ex.device.toJson.asJsObject.fields ++
          Map("is_monitored" -> JsBoolean(ex.isMonitored)) ++
          JsObject("alert_statistics" -> ex.deviceAlertsStatistics.toJson).fields ++ {
            ex.monitoringCommands match {
              //when monitoringCommands is None, it is left out of the response
              case None => Map.empty
              case _    => JsObject("monitoring_commands" -> ex.monitoringCommands.toJson).fields
            }
          })

    /**
     * An absent or non-boolean is_monitored defaults to true.
     */
    override def read(json: JsValue): ExtendedDeviceInfo = {
      val isMonitored = json.asJsObject.getFields("is_monitored") match {
        case Seq(JsBoolean(v)) => v
        case _                 => true
      }
      // The single case means a missing or non-object alert_statistics throws a MatchError.
      val alertStats = json.asJsObject.getFields("alert_statistics") match {
        case Seq(JsObject(statistics)) => statistics.mapValues(_.convertTo[Int])
      }
      val monitoringCommands = json.asJsObject.getFields("monitoring_commands") match {
        case Seq(JsArray(v)) => Some(v.map(_.convertTo[String]).toSet)
        case _               => None
      }
      // The same JSON object is reused for the device part; the extra keys are harmless because
      // the SimpleDevice read looks up fields by name.
      ExtendedDeviceInfo(json.convertTo[SimpleDevice], alertStats, isMonitored, monitoringCommands)
    }
  }

  implicit class NonUniqueLabelConverter(label: NonUniqueLabel) {
    def toSimpleLabel: SimpleLabel = SimpleLabel(label.id, label.name)
  }

  implicit class SimpleLabelConverter(label: SimpleLabel) {
    /**
     * The third UserLabel argument always starts empty because a SimpleLabel carries only id and
     * name.
     */
    def toNonUniqueLabel: UserLabel = UserLabel(label.id, label.name, Set.empty)
  }

  implicit val parameterFormat = jsonFormat1(ParameterValue)

  implicit val bulkAddDeviceFormat = jsonFormat2(BulkAddDevice)

}
