/*
 * Reads a JSON object of services into a map from each field's key to a ServiceConfig carrying
 * that key as its name; writing is refused.
 */
package com.daldatix.utils.common.services

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import com.daldatix.utils.common.services.ServicesConfiguration.ServiceConfig
import spray.json.{DefaultJsonProtocol, JsArray, JsString, JsValue, RootJsonFormat, SerializationException}

trait ServicesConfigurationJsonProtocol extends SprayJsonSupport with DefaultJsonProtocol {
  implicit object serviceConfigurationFormat extends RootJsonFormat[Map[String, ServiceConfig]] {
    // Each field is a service: { "<name>": { "addresses": [...], "port": "<number>" } }
    override def read(json: JsValue): Map[String, ServiceConfig] = {
      json.asJsObject.fields.map {
        case (serviceName, jsValue) =>
          // A missing field or wrong value type fails this pattern with MatchError; port "8080"
          // becomes 8080, while a non-numeric port throws NumberFormatException.
          val Seq(JsArray(addresses), JsString(port)) = jsValue.asJsObject.getFields("addresses", "port")
          serviceName -> ServiceConfig(serviceName, addresses.map(_.convertTo[String]), port.toInt)
      }
    }

    override def write(obj: Map[String, ServiceConfig]): JsValue = throw new SerializationException("Serialize to json is not supported")
  }
}

/**
 * Importable instance for callers that don't mix in the trait.
 */
object ServicesConfigurationJsonProtocol extends ServicesConfigurationJsonProtocol
