/*
 * Produces a string by first applying Java-style format to the evaluated argument expressions,
 * then replacing each placeholder matched by RuleHelper.scopeVarPattern with a value read from the
 * scope. Option results are unwrapped before formatting; plain keys read visible scope values, and
 * keys with a colon read invisible ones.
 */
package com.daldatix.server.rules.library

import com.daldatix.ruleengine.expressions._
import com.daldatix.ruleengine.expressions.scope._
import com.daldatix.server.common.data.TaggedTimeSeries
import com.daldatix.ruleengine.Scope.{Scope, ScopeValueHelper}

case class ScopableStringFormatExpression(format: String, exprs: Seq[Expression[_]]) extends ScopableExpression[String] {
  protected def evalWithScope(time: Long, scope: Scope): String = {

    // Field is either a visible scope key, or "namespace:metric" / "TS:metric>tag" for invisible ones
    def getScopeField(scope: Scope, field: String): String = {

      if (field.contains(":")) {
        val nameSpaceAndMetrics = field.split("\\:")
        // For "ns:cpu" the namespace is Some("ns") and the metric "cpu"; a leading colon, as in
        // ":cpu", gives no namespace; only the first two parts are used.
        val metrics = nameSpaceAndMetrics.tail.head // device metrics name
        val nameSpace = nameSpaceAndMetrics.head match {
          case "" => None
          case _ => Some(nameSpaceAndMetrics.head)
        }

        if (!metrics.contains(">")) {
          scope.getInvisible(metrics, nameSpace).getOrElse("").toString
        } else {
          val metricsName = metrics.split("\\>")

          nameSpace.getOrElse("") match {
            case "TS" =>
              val innerMetric = metricsName.tail.head // tags metric name
              // For "TS:load>host" it reads the tagged series stored under "load" in namespace TS
              // and returns its "host" tag.
              scope.getInvisible(metricsName.head, nameSpace).get.asInstanceOf[TaggedTimeSeries[_]].tags(innerMetric).toString
            case _ =>
              scope.getInvisible(metrics, nameSpace).getOrElse("").toString

          }
        }
      } else {
        scope.getVisible(field).get.toString
      }
    }

    val evaluatedArgs = exprs map {
      _ eval time match {
        case Some(value) => value
        case x => x
      }
    }

    val formattedString = format.format(evaluatedArgs: _*)

    RuleHelper.scopeVarPattern.replaceAllIn(formattedString, m => {
      scala.util.matching.Regex.quoteReplacement(getScopeField(scope, m.group("scopeField")))
    })
  }

  override def args: Set[Expression[_]] = exprs.toSet
}
