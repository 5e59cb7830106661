package com.daldatix.apidata.json

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import spray.json.DefaultJsonProtocol

import scala.reflect.ClassTag

/**
 * The jsonFormatN formats of a trait mixing this in use snake_case keys: a field customInstructions
 * is the key "custom_instructions".
 */
trait SnakeCaseSprayJsonSupport extends SprayJsonSupport with DefaultJsonProtocol {
  override protected def extractFieldNames(classTag: ClassTag[_]): Array[String] =
    super.extractFieldNames(classTag).map(SnakeCaseSprayJsonSupport.snakify)
}

object SnakeCaseSprayJsonSupport {
  def snakify(name: String): String = name.replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2").replaceAll("([a-z\\d])([A-Z])", "$1_$2").toLowerCase
}
