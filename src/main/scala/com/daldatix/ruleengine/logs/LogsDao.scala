/*
 * Declares a lookup that returns the log records matching given query parameters.
 */
package com.daldatix.ruleengine.logs

trait LogsDao {

  def selectLogs(queryParameters: Map[String, String]): Seq[LogModel]
}
