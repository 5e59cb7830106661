/*
 * Holds one log record and renders it as a single line of labelled fields, leaving out the id.
 */
package com.daldatix.ruleengine.logs

case class LogModel(id: Int, hostIp: String, sourceType: String, dateTime: String, severity: Int, message: String, additionalInfo: Map[String, String]) {

  override def toString(): String = {
    // Entries become "key : value", joined by " ,".
    val infoStr = additionalInfo.map(t => (s"${t._1} : ${t._2}")).mkString(" ,")
    s"IP Address: $hostIp, Source Type: $sourceType, Time: $dateTime, Severity: $severity, Message: $message, Additional Information: $infoStr"

  }
}
