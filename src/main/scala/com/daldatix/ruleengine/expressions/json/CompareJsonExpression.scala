/*
 * Compares two JSON objects produced by child expressions at one evaluation time and reports which
 * top-level keys differ. Each side is flattened to a key to rendered-string map, and the result is
 * None unless both sides are present objects. Nested values compare by their rendered text as a
 * whole.
 */
package com.daldatix.ruleengine.expressions.json

import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.json.CompareJsonExpression.{DifferentValue, JsonDifference, MissingFromFirst, MissingFromSecond}
import org.json4s.JValue
import org.json4s.JsonAST.JObject

case class CompareJsonExpression(first: Expression[Option[JValue]], second: Expression[Option[JValue]]) extends Expression[Option[Set[JsonDifference]]] {
	override def eval(time: Long): Option[Set[JsonDifference]] = {
		for {
			// If the first side yields no object, the second expression is never evaluated.
			firstMap <- toMap(first.eval(time))
			secondMap <- toMap(second.eval(time))
		} yield compare(firstMap, secondMap)
	}

	// Only JSON objects are flattened into key -> rendered value; anything else yields None
	private def toMap(json: Option[JValue]): Option[Map[String, String]] = {
		json match {
			case Some(value) =>
				value match {
					case JObject(fields) =>
						// With duplicate field names, the later one wins in the map.
						Some(fields.map { case (key, value) => key -> value.toString }.toMap)
					case _ =>
						None
				}
			case None => None
		}
	}

	private def compare(first: Map[String, String], second: Map[String, String]): Set[JsonDifference] = {
		val sharedKeys = first.keySet.intersect(second.keySet)
		val differentValues = sharedKeys collect {
			case key if (first(key) != second(key)) => DifferentValue(key)
		}
		val missingInSecond = (first.keySet diff sharedKeys) map (MissingFromSecond(_))
		val missingInFirst = (second.keySet diff sharedKeys) map (MissingFromFirst(_))

		// For {a:1,b:2} against {b:3,c:4} this gives DifferentValue(b), MissingFromSecond(a) and
		// MissingFromFirst(c); two empty objects give Some of an empty set.
		differentValues ++ missingInSecond ++ missingInFirst
	}

	override def args: Set[Expression[_]] = Set(first, second)
}

object CompareJsonExpression {
	sealed trait JsonDifference
	case class DifferentValue(key: String) extends JsonDifference
	case class MissingFromFirst(key: String) extends JsonDifference
	case class MissingFromSecond(key: String) extends JsonDifference
}
