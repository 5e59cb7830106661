/*
 * Defines spray-json formats for the label models, with the case-class formats built by
 * jsonFormatN. NonUniqueLabelFormat adds a "type" field when it writes a user or system label, and
 * strips it before choosing a format when it reads. labelFormat writes any Label as id, is_unique
 * and device_ids, and reads them back as a UniqueDeviceLabel or a nameless UserLabel.
 */
package com.daldatix.apidata.label

import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.apidata.server.models.{Label, NonUniqueLabel, SimpleLabel, SystemLabel, UniqueDeviceLabel, UserLabel}
import spray.json.{JsBoolean, JsNumber, JsObject, JsString, JsValue, RootJsonFormat, enrichAny}

trait LabelJsonProtocol extends JsonProtocol {

  implicit val userLabelFormat = jsonFormat3(UserLabel)
  implicit val systemLabelFormat = jsonFormat3(SystemLabel)
  implicit val createLabelFormat = jsonFormat2(CreateLabel)
  implicit val labelPatchFormat = jsonFormat2(LabelPatch)
  implicit val simpleLabelFormat = jsonFormat2(SimpleLabel)

  implicit object NonUniqueLabelFormat extends RootJsonFormat[NonUniqueLabel] {
    private val TYPE = "type"

    private val TYPE_USER = "user"
    private val TYPE_SYSTEM = "system"

    override def read(json: JsValue) = {
      val contentType = json.asJsObject.fields.get(TYPE)

      val jsonWithoutType = json.asJsObject.copy(fields = json.asJsObject.fields - TYPE)

      // Only "user" and "system" match, so a missing or other type throws a MatchError.
      contentType match {
        case Some(JsString(TYPE_USER)) => jsonWithoutType.convertTo[UserLabel]
        case Some(JsString(TYPE_SYSTEM)) => jsonWithoutType.convertTo[SystemLabel]
      }
    }

    override def write(label: NonUniqueLabel): JsValue = {
      val (json, contentType) = label match {
        case userLabel: UserLabel => (userLabel.toJson, TYPE_USER)
        case systemLabel: SystemLabel => (systemLabel.toJson, TYPE_SYSTEM)
      }

      // A UserLabel written here gains "type": "user" beside its own fields.
      json.asJsObject.copy(fields = json.asJsObject.fields + (TYPE -> JsString(contentType)))
    }
  }

  implicit val labelFormat = new RootJsonFormat[Label] {

    override def read(json: JsValue): Label = json match {
      case JsObject(fields) =>
        val id = fields("id").convertTo[Long]
        val isUnique = fields("is_unique").convertTo[Boolean]
        val deviceIds = fields("device_ids").convertTo[Set[String]]

        // With is_unique true and device_ids ["a"] this yields UniqueDeviceLabel(id, "a"), and an
        // empty set fails on head. With false it yields a UserLabel with an empty name, since
        // write emits no name.
        if (isUnique) UniqueDeviceLabel(id, deviceIds.head) else UserLabel(id, "", deviceIds)
    }

    override def write(obj: Label) = JsObject(
      "id" -> JsNumber(obj.id),
      "is_unique" -> JsBoolean(obj.isUnique),
      "device_ids" -> obj.deviceIds.toJson
    )
  }

}
