/*
 * Exception for absent JSON fields; the Seq constructor lists the names comma-joined in brackets.
 */
package com.daldatix.apidata.json

case class FieldMissingException(message : String) extends RuntimeException(message) {
  def this(fields : Seq[String]) = {
    this(s"Missing fields: [${fields.mkString(",")}]")
  }
}
