/*
 * Exception for bad JSON; the JsValue constructor puts the value's text into the message.
 */
package com.daldatix.apidata.json

import spray.json.JsValue

case class InvalidJsonException(message : String) extends RuntimeException(message) {
  def this(jsValue: JsValue) = {
    this(s"Invalid json: ${jsValue.toString()}")
  }
}
