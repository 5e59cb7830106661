package com.daldatix.ruleengine.expressions.json

import com.daldatix.ruleengine.expressions.Expression
import com.typesafe.scalalogging.Logger
import org.json4s.JsonAST.JValue
import org.json4s._

/**
  * an operator that get jsonDataPoints and gets a path to extract,
  * the operator runs the path on the jsonDataPoints and returned the extracted value
  *
  * @param path the path to extract from the jsonDataPoints
  * @param jsonExp the jsonDataPoints expressions
  * @tparam A the type of the value to extract
  */
case class JsonPathExpression[A](path: Seq[String], jsonExp: Expression[Option[JValue]])(implicit mf: Manifest[A], logger: Logger) extends Expression[Option[A]] {
  implicit val formats = DefaultFormats

  override def eval(time: Long): Option[A] = {
    val json = jsonExp.eval(time)
    // Absent JSON yields None without logging.
    if (json.isDefined) {
      var jsonFinalFields = json.get
      for (field <- path) {
        // \\ searches at any depth below the previous match; an empty path extracts the whole
        // value.
        jsonFinalFields = jsonFinalFields \\ field
      }

      try {
        Some(jsonFinalFields.extract[A])
      }
      catch {
        // A value that cannot be read as A is logged and returned as None.
        case ex: MappingException => {
          logger.error(s"unable to convert json path ${path.toString()} to ${mf}", ex);
          None
        }
      }
    }
    else {
      None
    }
  }

  override def args: Set[Expression[_]] = Set(jsonExp)
}
