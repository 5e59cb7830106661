/*
 * Converts live configuration values to and from JSON with spray-json, tagging each written object
 * with a "type" of "simple" or "hierarchical". The general format reads that tag and hands the
 * object to the matching concrete format. The hierarchical format does the same for each entry of
 * its "sub-values" array, so nested trees of any depth are read and written recursively.
 */
package com.daldatix.server.api.endpoints.liveConfig

import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.server.liveconfiguration.{LiveConfigHierarchicalValue, LiveConfigSimpleValue, LiveConfigValue}
import spray.json.{DeserializationException, JsObject, JsString, JsValue, RootJsonFormat, enrichAny}

trait LiveConfigurationJsonProtocol extends JsonProtocol {

  private val LIVE_CONFIGURATION_SIMPLE = "simple"
  private val LIVE_CONFIGURATION_HIERARCHICAL = "hierarchical"

  implicit object LiveConfigSimpleValueFormat extends RootJsonFormat[LiveConfigSimpleValue] {
    override def read(json: JsValue): LiveConfigSimpleValue = {
      // Both fields must be JSON strings or the pattern throws a MatchError; any "type" field
      // present is not checked here.
      val Seq(JsString(name), JsString(value)) = FieldValidatingJsObject(json.asJsObject).getFieldsWithValidation("name", "value")
      LiveConfigSimpleValue(name, value)
    }

    override def write(obj: LiveConfigSimpleValue): JsValue = JsObject(
      "type" -> JsString(LIVE_CONFIGURATION_SIMPLE),
      "name" -> JsString(obj.name),
      "value" -> JsString(obj.value)
    )
  }

  implicit object LiveConfigHierarchicalValueFormat extends RootJsonFormat[LiveConfigHierarchicalValue] {
    override def read(json: JsValue): LiveConfigHierarchicalValue = {
      val Seq(JsString(name), jsSubValues) = FieldValidatingJsObject(json.asJsObject).getFieldsWithValidation("name", "sub-values")
      // Sub-values are decoded into a Set, so identical entries collapse into one. Each entry's
      // own "type" chooses its format, and an unrecognised tag throws a MatchError.
      val subValues = jsSubValues.convertTo[Set[JsValue]].map(jsValue => {
        val Seq(JsString(subType)) = FieldValidatingJsObject(jsValue.asJsObject).getFieldsWithValidation("type")
        (subType match {
          case LIVE_CONFIGURATION_SIMPLE => jsValue.convertTo[LiveConfigSimpleValue]
          case LIVE_CONFIGURATION_HIERARCHICAL => jsValue.convertTo[LiveConfigHierarchicalValue]
        }): LiveConfigValue
      })
      LiveConfigHierarchicalValue(name, subValues)
    }

    override def write(obj: LiveConfigHierarchicalValue): JsValue = JsObject(
      "type" -> JsString(LIVE_CONFIGURATION_HIERARCHICAL),
      "name" -> JsString(obj.name),
      "sub-values" -> obj.subValues.collect {
        case a: LiveConfigSimpleValue => a.toJson
        case a: LiveConfigHierarchicalValue => a.toJson
      }.toSet[JsValue].toJson
    )
  }

  implicit object LiveConfigValueFormat extends RootJsonFormat[LiveConfigValue] {
    override def read(json: JsValue): LiveConfigValue = {
      val Seq(JsString(lcType)) = FieldValidatingJsObject(json.asJsObject).getFieldsWithValidation("type")
      // Any tag other than the two constants throws a MatchError.
      lcType match {
        case LIVE_CONFIGURATION_SIMPLE => json.convertTo[LiveConfigSimpleValue]
        case LIVE_CONFIGURATION_HIERARCHICAL => json.convertTo[LiveConfigHierarchicalValue]
      }
    }

    override def write(obj: LiveConfigValue): JsValue = obj match {
      case s: LiveConfigSimpleValue => s.toJson
      case h: LiveConfigHierarchicalValue => h.toJson
      case _ => throw new DeserializationException("Operation not supported.")
    }
  }

}
