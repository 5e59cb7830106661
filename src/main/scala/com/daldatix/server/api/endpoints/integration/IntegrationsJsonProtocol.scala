/*
 * Converts Channel values to and from JSON for the integrations API. read checks the four expected
 * fields, renames each incoming parameter key with the converter picked by the channel type
 * string, and builds a BaseChannel. It then wraps that in the SNMP, SMTP or syslog channel whose
 * type matches the upper-cased type. write uses the same converter in reverse, turning each
 * parameter key back into its alias and each value into a string.
 */
package com.daldatix.server.api.endpoints.integration

import com.daldatix.apidata.json.{JsObjectFieldValidation, JsonProtocol}
import com.daldatix.server.channels.smtp.SmtpChannel
import com.daldatix.server.channels.syslog.SyslogChannel
import com.daldatix.server.channels.snmp.SnmpChannel
import com.daldatix.server.channels._
import spray.json._

trait IntegrationsJsonProtocol extends JsonProtocol with JsObjectFieldValidation {

  implicit object channelJsonFormat extends RootJsonFormat[Channel] {
    override def read(json: JsValue): Channel = {
      json.asJsObject.getFieldsWithValidation("id", "name", "type", "params") match {
        // id is left as a raw value so a JSON null converts to None and a string to Some.
        case Seq(id, JsString(name), JsString(_type), params) =>
          val channel = {
            val converter = ChannelParameterStrategy.getConverter(_type)
            BaseChannel(
              id.convertTo[Option[String]],
              name,
              _type,
              params.convertTo[Map[String,String]].map { case (key,value) => converter.toParamKey(key) -> value }
            )
          }
          (channel.channelType.toUpperCase) match {
            // Only the dispatch uses the upper-cased type; the BaseChannel keeps the type exactly
            // as sent, and a type matching none of these three cases raises a MatchError.
            case SnmpChannel.ChannelType => new SnmpChannel(channel)
            case SmtpChannel.ChannelType => new SmtpChannel(channel)
            case SyslogChannel.ChannelType => new SyslogChannel(channel)
          }
        // Reached when name or type is present but not a JSON string.
        case _ => throw DeserializationException("Expecting JSON String field.")
      }
    }

    override def write(obj: Channel): JsValue = {
      // The converter is looked up with the stored channelType, which keeps the case it had when
      // read.
      val converter = ChannelParameterStrategy.getConverter(obj.channelType)
      // Aliases are resolved from the parameter name only
      val parsedParameterKeys = obj.params.map { case (ChannelParameterKey(param, _), value) => converter.toAlias(param) -> value.toString}
      JsObject(
        "id" -> obj.id.toJson,
        "name" -> JsString(obj.name),
        "type" -> JsString(obj.channelType),
        "params" -> parsedParameterKeys.toJson
      )
    }
  }
}
