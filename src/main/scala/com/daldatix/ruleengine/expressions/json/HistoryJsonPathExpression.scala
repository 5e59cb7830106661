package com.daldatix.ruleengine.expressions.json

import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.server.common.data.TimeSeries
import com.typesafe.scalalogging.Logger
import org.json4s.JsonAST.JValue
import org.json4s._

/**
  * an operator that get jsonDataPoints history sequence and gets a path to extract,
  * the operator runs the path on every jsonDataPoints and returned the extracted values
  *
  * @param path - the path to extract from the jsonDataPoints
  * @param jsonHistoryExp - the history sequence expressions
  * @tparam A - the type of the value to extract
  */
case class HistoryJsonPathExpression[A](path: Seq[String], jsonHistoryExp: Expression[TimeSeries[JValue]])(implicit mf: Manifest[A], logger: Logger) extends Expression[Seq[Option[A]]] {
  implicit val formats = DefaultFormats

  /**
   * One result per data point; a missing point or a failed extraction becomes None, so positions
   * stay aligned with the series.
   */
  override def eval(time: Long): Seq[Option[A]] = jsonHistoryExp.eval(time).map { optionalJson =>
    optionalJson match {
      case Some(p) => convertPathToValue(p)
      case None => None
    }
  }

  override def args: Set[Expression[_]] = Set(jsonHistoryExp)

  private def convertPathToValue(jsonFields: JValue): Option[A] = {
    var jsonFinalFields = jsonFields
    for (field <- path) {
      // \\ matches the field at any depth, not only direct children; an empty path extracts the
      // whole point.
      jsonFinalFields = jsonFinalFields \\ field
    }

    try {
      Some(jsonFinalFields.extract[A])
    }
    catch {
      // Only mapping failures are caught; other exceptions still reach the caller.
      case ex: MappingException => {
        logger.error(s"unable to convert jsonDataPoints path ${path.toString()} to ${mf}", ex);
        None
      }
    }
  }
}
