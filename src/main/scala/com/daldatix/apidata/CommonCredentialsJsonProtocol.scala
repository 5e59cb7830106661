/*
 * Spray-json formats that write a Subnet as its CIDR string and a SubnetWithId as an object with
 * "id" and "subnet" fields. Reading rebuilds the Subnet from that string with Subnet.apply, and
 * getIdFromJson recovers the optional id.
 */
package com.daldatix.apidata

import com.daldatix.apidata.collector.clients.SubnetWithId
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.apidata.json.JsonProtocol
import spray.json.{JsNull, JsNumber, JsObject, JsString, JsValue, RootJsonFormat}

trait CommonCredentialsJsonProtocol extends JsonProtocol {

  implicit object SubnetFormat extends RootJsonFormat[Subnet] {
    override def write(obj: Subnet): JsValue = JsString(obj.getCidrSignature)

    override def read(json: JsValue): Subnet = Subnet.apply(json.convertTo[String])
  }

  implicit object SubnetWithIdFormat extends RootJsonFormat[SubnetWithId] {
    override def write(obj: SubnetWithId): JsValue = {
      JsObject(
        "id" -> obj.id.map(id => JsNumber(id)).getOrElse(JsNull),
        "subnet" -> JsString(obj.subnet.getCidrSignature))
    }

    override def read(json: JsValue): SubnetWithId = {
      json.asJsObject.getFields("subnet") match {
        case Seq(JsString(subnet)) => SubnetWithId(getIdFromJson(json), Subnet.apply(subnet))
      }
    }
  }

  /**
   * An absent "id" field and an explicit null both give None; a number is converted with toLong,
   * so 7 becomes Some(7L).
   */
  private def getIdFromJson(json: JsValue): Option[Long] = {
    json.asJsObject.getFields("id") match {
      case Seq() => None
      case Seq(JsNull) => None
      case Seq(JsNumber(value)) => Some(value.toLong)
    }
  }

}
