/*
 * Adds implicit JsObject methods that first check that the required fields exist, throwing
 * FieldMissingException that names every absent field, then return the requested values in order.
 */
package com.daldatix.apidata.json

import spray.json.{JsObject, JsValue}

object JsObjectFieldValidation extends JsObjectFieldValidation

trait JsObjectFieldValidation {

  implicit class FieldValidatingJsObject(val obj:JsObject) {
    def getFieldsWithValidation(fieldNames:String*) : Seq[JsValue] = {
      requireField(obj.fields, fieldNames: _*)
      return obj.getFields(fieldNames: _*)
    }

    /**
     * Fields outside mandatoryFields may be absent; getFields then leaves them out, so the result
     * can be shorter than fieldsToGet.
     */
    def getFieldsWithValidation(fieldsToGet:Seq[String], mandatoryFields:Seq[String]) : Seq[JsValue] = {
      requireField(obj.fields, mandatoryFields: _*)
      return obj.getFields(fieldsToGet: _*)
    }
  }

  def requireField(fieldMap:Map[String, JsValue], fieldNames:String*): Unit = {
    val missingFields = fieldNames filterNot (fieldMap contains)
    if (missingFields.nonEmpty)
      throw new FieldMissingException(missingFields)
  }
}
