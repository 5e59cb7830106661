/*
 * Defines the spray-json formats used to read and write alerts, their blocks, items, notes,
 * severities and event codes, plus the patch request types. Most formats are hand-written so they
 * can emit or accept optional keys and pick a concrete type from a discriminator. The formats call
 * each other when nested: the alert model uses the block and note formats, item blocks use the
 * item format, and items use the evidence format. The evidence key name comes from the companion
 * object, so the model and item formats share one spelling.
 */
package com.daldatix.server.api.endpoints.alert

import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.server.api.endpoints.alert.AlertJsonProtocol.EVIDENCE_NAME
import com.daldatix.server.api.jsoncommonformatters.BaseDataPointsFormatter
import com.daldatix.server.common.AlertEvidence
import com.daldatix.server.sensor.models.managementprocess.alerts.dto._
import com.daldatix.server.sensor.models.managementprocess.alerts._
import spray.json._
import org.joda.time.DateTime

trait AlertJsonProtocol extends JsonProtocol with BaseDataPointsFormatter {

    /**
     * These derived formats take their JSON keys from the case class parameter names.
     */
    implicit val patchAlertFormat = jsonFormat6(PatchAlert)
    implicit val patchAlertItemFormat = jsonFormat1(PatchAlertItem)
    implicit val patchSingleAlertFormat = jsonFormat3(PatchSingleAlert)
    implicit val patchAlertsBatchFormat = jsonFormat2(PatchAlertsBatch)

    /**
     * Severity is written as two keys, but only "level" is read back; "description" is ignored on
     * input.
     */
    implicit def alertSeverityFormat: RootJsonFormat[AlertSeverity] = new RootJsonFormat[AlertSeverity] {
        override def write(obj: AlertSeverity): JsValue = JsObject(
            "level" -> JsNumber(obj.getPriority),
            "description" -> JsString(obj.getUid))

        override def read(json: JsValue): AlertSeverity = json.asJsObject.getFieldsWithValidation("level") match {
            case Seq(JsNumber(level)) =>
                // The numeric level is truncated to an Int, so a level of 2.7 looks up severity 2.
                AlertSeverity.toSeverity(level.toInt)

            case err => throw new DeserializationException("Expecting JSON String field. Got " + err)
        }
    }

    /**
     * Maps the evidence constructor's two parameters, in order, to the keys "ts" and "snapshot".
     */
    implicit def alertEvidenceFormat: RootJsonFormat[AlertEvidence] = jsonFormat(AlertEvidence.apply, "ts", "snapshot")

    // The date formats are passed explicitly since DateJsonFormat is not implicit
    implicit def alertModelFormat: RootJsonFormat[AlertModel] = jsonFormat(AlertModel,
        "id",
        "alert_id",
        "unique_identifier",
        "headline",
        "subheadline",
        "alert_blocks",
        "notes",
        "alert_type",
        "severity",
        "create_at",
        "updated_at",
        "revalidated_at",
        "resolved",
        "acknowledged",
        "device_id",
        "configuration_set_id",
        "domain",
        EVIDENCE_NAME,
        "cooldown_at",
        "assigned_user_id",
        "early_symptom",
        "aggregated_issues")(
        optionFormat(StringJsonFormat),
        optionFormat(IntJsonFormat),
        StringJsonFormat,
        StringJsonFormat,
        optionFormat(StringJsonFormat),
        seqFormat(AlertBlockFormat),
        seqFormat(AlertNoteFormat),
        StringJsonFormat,
        alertSeverityFormat,
        optionFormat(DateJsonFormat),
        DateJsonFormat,
        DateJsonFormat,
        BooleanJsonFormat,
        BooleanJsonFormat,
        StringJsonFormat,
        optionFormat(LongJsonFormat),
        optionFormat(StringJsonFormat),
        alertEvidenceFormat,
        optionFormat(DateJsonFormat),
        optionFormat(StringJsonFormat),
        BooleanJsonFormat,
        optionFormat(seqFormat(StringJsonFormat)))

    /**
     * Both metrics formats derive their keys from the case class parameter names.
     */
    implicit def issueItemMetricsDataFormat: RootJsonFormat[IssueItemMetricsData] = jsonFormat2(IssueItemMetricsData)
    implicit def IssueMetricsDataFormat: RootJsonFormat[IssueMetricsData] = jsonFormat3(IssueMetricsData)

    /**
     * Notes carry an optional author, which is written only when present rather than as a null
     * value.
     */
    implicit object AlertNoteFormat extends RootJsonFormat[AlertNote] {
        override def write(obj: AlertNote): JsValue = obj.userId match {
            case Some(userId) => JsObject(
                "text" -> JsString(obj.text),
                "timestamp" -> JsNumber(obj.timestamp),
                "id" -> JsString(obj.id),
                "user_id" -> JsString(userId))
            case _ => JsObject(
                "text" -> JsString(obj.text),
                "timestamp" -> JsNumber(obj.timestamp),
                "id" -> JsString(obj.id))
        }

        override def read(json: JsValue): AlertNote = {
            // A missing key, a JSON null or a non-string value all become None; for example
            // "user_id": 5 reads as no user.
            val userId = json.asJsObject.fields.getOrElse("user_id", null) match {
                case JsString(s) => Some(s)
                case _ => None
            }

            // Only text and timestamp are required and read, so any "id" written by write is
            // ignored on input. A payload of another shape falls through the match and throws a
            // MatchError.
            json.asJsObject.getFieldsWithValidation("text", "timestamp") match {
                case Seq(JsString(text), JsNumber(timestamp)) =>
                    // The timestamp is read as a BigDecimal and truncated to a Long.
                    AlertNote(text, timestamp.toLong, userId)
            }
        }
    }

    /**
     * Event codes are written as the enumeration value's name and resolved by that same name.
     */
    implicit object AlertEventCodeFormat extends RootJsonFormat[AlertEventCode.AlertEventCode] {
        override def write(obj: AlertEventCode.AlertEventCode): JsValue = JsString(obj.toString)

        override def read(json: JsValue): AlertEventCode.AlertEventCode = json match {
            case JsString(value) =>
                // An unknown name makes Enumeration.withName throw NoSuchElementException, and a
                // non-string value throws a MatchError.
                AlertEventCode.withName(value)
        }
    }

    implicit object AlertItemFormat extends RootJsonFormat[AlertItem] {
        /**
         * The getter may return null; wrapping it in Option means a null cooldown leaves the
         * "cooldown_at" key out instead of failing. Timestamps are written as epoch milliseconds.
         */
        override def write(obj: AlertItem): JsValue = Option(obj.getCooldownAt) map { _.getMillis } match {
            case Some(cooldown) => JsObject(
                "item_id" -> JsString(obj.getId),
                "name" -> JsString(obj.getName),
                "description" -> JsString(obj.getShortDescription),
                "acked" -> JsBoolean(obj.getIsAcked),
                "resolved" -> JsBoolean(obj.getIsResolved),
                "last_occurrence" -> JsNumber(obj.getLastOccurrence.getMillis),
                EVIDENCE_NAME -> obj.getEvidence.toJson,
                "cooldown_at" -> JsNumber(cooldown))
            case _ => JsObject(
                "item_id" -> JsString(obj.getId),
                "name" -> JsString(obj.getName),
                "description" -> JsString(obj.getShortDescription),
                "acked" -> JsBoolean(obj.getIsAcked),
                "resolved" -> JsBoolean(obj.getIsResolved),
                "last_occurrence" -> JsNumber(obj.getLastOccurrence.getMillis),
                EVIDENCE_NAME -> obj.getEvidence.toJson)
        }

        override def read(json: JsValue): AlertItem = {
            // The order of this list must match the order of the patterns below, because the
            // values are matched by position.
            val mandatoryFields = Seq("item_id", "name", "description", "acked", "resolved", "last_occurrence", EVIDENCE_NAME)
            val fields = mandatoryFields ++ Seq("cooldown_at")

            // "cooldown_at" is optional, so the validated fields come back with or without it
            json.asJsObject.getFieldsWithValidation(fields, mandatoryFields) match {
                // With seven values, no cooldown was supplied, and the item is built without one.
                case Seq(
                    JsString(itemId),
                    JsString(name),
                    JsString(description),
                    JsBoolean(isAcked),
                    JsBoolean(isResolved),
                    JsNumber(lastOccurrence),
                    rawEvidence) =>
                    new AlertItem(itemId, name, description, isAcked, isResolved, new DateTime(lastOccurrence.toLong), rawEvidence.convertTo[AlertEvidence])
                // With eight values, the last one is the cooldown in milliseconds. For example,
                // 1500000000000 becomes a DateTime at that epoch millisecond.
                case Seq(JsString(itemId),
                    JsString(name),
                    JsString(description),
                    JsBoolean(isAcked),
                    JsBoolean(isResolved),
                    JsNumber(lastOccurrence),
                    rawEvidence,
                    JsNumber(cooldownAt)) =>
                    new AlertItem(itemId, name, description, isAcked, isResolved, new DateTime(lastOccurrence.toLong), rawEvidence.convertTo[AlertEvidence], new DateTime(cooldownAt.toLong))
            }
        }
    }

    implicit object AlertBlockFormat extends RootJsonFormat[AlertBlock] {
        /**
         * Each block subtype writes its own content keys plus "type" from block.name, which read
         * uses to pick the subtype again.
         */
        override def write(obj: AlertBlock): JsValue = obj match {
            case block: TextAlertBlock =>
                JsObject(
                    "header" -> JsString(block.header),
                    "body" -> JsString(block.body),
                    "type" -> JsString(block.name),
                    "position" -> JsNumber(block.position))
            case block: ListAlertBlock => {
                // List blocks hold plain strings, so each string is wrapped as a JSON string.
                val itemsArray: Vector[JsValue] = block.items.toVector.map(i => JsString(i))

                JsObject(
                    "header" -> JsString(block.header),
                    "items" -> JsArray(itemsArray),
                    "type" -> JsString(block.name),
                    "position" -> JsNumber(block.position))
            }
            case block: ItemsAlertBlock =>
                JsObject(
                    "header" -> JsString(block.header),
                    "items" -> JsArray(block.items.map(_.toJson).toVector),
                    "type" -> JsString(block.name),
                    "position" -> JsNumber(block.position))
        }

        override def read(json: JsValue): AlertBlock = {
            // The content fields are validated on a copy of the object that has no "type" key.
            val jsObj = JsObject(json.asJsObject.fields - "type")

            // A missing "type" key throws NoSuchElementException from the map lookup, and a type
            // name that matches no block throws a MatchError.
            json.asJsObject.fields("type") match {
                case JsString(typeName) if typeName == TextAlertBlock.name =>
                    jsObj.getFieldsWithValidation("header", "body", "position") match {
                        case Seq(JsString(header), JsString(body), JsNumber(position)) =>
                            TextAlertBlock(header, body, position.toInt)
                    }
                case JsString(typeName) if typeName == ListAlertBlock.name =>
                    jsObj.getFieldsWithValidation("header", "items", "position") match {
                        case Seq(JsString(header), JsArray(items), JsNumber(position)) =>
                            // Every list element must be a JSON string; any other element throws a
                            // MatchError.
                            ListAlertBlock(header, items.map { case JsString(x) => x }, position.toInt)
                    }
                case JsString(typeName) if typeName == ItemsAlertBlock.name =>
                    jsObj.getFieldsWithValidation("header", "items", "position") match {
                        case Seq(JsString(header), JsArray(items), JsNumber(position)) =>
                            // Each element is decoded through AlertItemFormat, so an item block's
                            // items follow the same optional-cooldown rules.
                            ItemsAlertBlock(header, items.map(_.convertTo[AlertItem]), position.toInt)
                    }
            }
        }
    }
}

/**
 * The companion object is a ready-made instance of the protocol and also holds the evidence key
 * name that the trait imports.
 */
object AlertJsonProtocol extends AlertJsonProtocol {
    /**
     * This name is used for the evidence key in both the alert model and the alert item formats.
     */
    private val EVIDENCE_NAME: String = "evidence"

}
