/*
 * Turns a host IP from the evaluation scope into one invisible scope per log record. Parameter
 * expressions are evaluated at the given time and stringified, then joined with the IP under the
 * host key and passed to the DAO as the query.
 */
package com.daldatix.ruleengine.expressions.log

import com.daldatix.ruleengine.Scope._
import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.ruleengine.expressions.{EvaluationException, Expression}
import com.daldatix.ruleengine.logs.LogsDao

case class SelectLogsExpression(dao: LogsDao, hostIpTag: String, parameters: Map[String, Expression[_]]) extends ScopableExpression[Set[Scope]] {

  override def args: Set[Expression[_]] = parameters.values.toSet

  override protected def evalWithScope(time: Long, scope: Scope): Set[Scope] = {
    // Only a String value matches, so a missing or non-String entry leads to the error.
    scope.getVisible(hostIpTag) match {
      case Some(ipAddress: String) => collectLogsForIpAddress(ipAddress, time)
      case _ => throw new EvaluationException(s"Unable to find Host IP address in scope: $scope.")
    }
  }

  private def collectLogsForIpAddress(ipAddress: String, time: Long): Set[Scope] = {
    // The host entry is added last, so it replaces any parameter also named host.
    val queryParams = parameters.map(kv => (kv._1, kv._2.eval(time).toString)) ++ Map(SelectLogsExpression.HostKey -> ipAddress)
    val logModels = dao.selectLogs(queryParams)
    logModels map (log => invisible(SelectLogsExpression.LogModelKey -> log)) toSet
  }

}

object SelectLogsExpression {

  val HostKey = "host"
  val LogModelKey = "logModel"

}
