package com.daldatix.ruleengine.expressions.scope

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.expressions.conditions.Condition
import com.daldatix.ruleengine.expressions.{EvaluationException, Expression, NoArgsExpression}
import com.daldatix.ruleengine.Scope.ScopeValueHelper
import com.daldatix.ruleengine.expressions.core.ConstantExpression

object ScopeValueExpression {

	class ScopeValueExpressionFactory(valueExpression: ScopeValueExpression) {
		/**
			* Convert the expression to an optional value
			*/
		def optional[A](): Expression[Option[A]] = new Expression[Option[A]] {
			// A is erased at runtime, so this cast never checks the type; a mismatched value fails
			// only where the caller uses it as A.
			override def eval(time: Long): Option[A] = valueExpression.eval(time).map(_.asInstanceOf[A])
			override def args = Set(valueExpression)
		}

		/**
			* Get the actual expression. Throws an exception if the value is not there.
			*/
		def get(): Expression[Any] = new Expression[Any] {
			// An absent key throws here instead of yielding None; use optional() where absence is
			// expected.
			override def eval(time: Long): Any = valueExpression.eval(time).getOrElse(throw new EvaluationException("No " + valueExpression.keyDescription + " in the scope " + valueExpression.scopeDescription))

			override def args = Set(valueExpression)
		}

		def asString(): Expression[String] = new Expression[String] {
			// Built once per asString() call, so args exposes the get() wrapper rather than the
			// raw scope value.
			private val nonOptional = get()
			override def eval(time: Long): String = nonOptional.eval(time) match {
				case value: String => value
				case value => throw new EvaluationException("Cannot cast " + valueExpression.keyDescription + " (value = '" + value + "') to String")
			}

			override def args = Set(nonOptional)
		}

		/**
			* Returns a condition that checks if the expression is equal to one of the members of the given collection.
			*/
		def isIn(collection: Expression[Iterable[Any]]): Condition = new Condition {
			// An absent value gives None (unknown), not false, and the collection is then not
			// evaluated.
			override def eval(time: Long): Option[Boolean] = valueExpression.eval(time).map { value =>
				collection.eval(time).exists(_ == value)
			}

			override def args = Set(valueExpression, collection)
		}

		def isIn(collection: Iterable[Any]): Condition = isIn(ConstantExpression(collection))

		/**
			* Returns a condition that evaluates to true iff the value exists in the given scope
			*/
		def exists(): Condition = new Condition {
			// Always Some, so an absent value reads as false rather than unknown.
			override def eval(time: Long): Option[Boolean] = Some(valueExpression.eval(time).isDefined)

			override def args = Set(valueExpression)
		}
	}

	/**
		* Factory method that allows getting either visible or invisible values from the scope
		*/
	def apply(key: String) = new {
		def visible() = new ScopeValueExpressionFactory(VisibleScopeValueExpression(key))
		def invisible() = new ScopeValueExpressionFactory(InvisibleScopeValueExpression(key, None))
		def invisible(namespace: String) = new ScopeValueExpressionFactory(InvisibleScopeValueExpression(key, Some(namespace)))
	}
}

abstract class ScopeValueExpression extends ScopableExpression[Option[Any]] with NoArgsExpression[Option[Any]] {
	def keyDescription: String
	/**
	 * Reads the scope at call time, so messages name whichever scope was last set.
	 */
	def scopeDescription = scope.toString
}

case class VisibleScopeValueExpression(key: String) extends ScopeValueExpression {
	override def keyDescription = "visible key '" + key + "'"

	override protected def evalWithScope(time: Long, scope: Scope) = scope.getVisible(key)
}

case class InvisibleScopeValueExpression(key: String, namespace: Option[String]) extends ScopeValueExpression {
	override def keyDescription = "invisible key '" + key + "' (namespace: " + namespace + ")"

	override protected def evalWithScope(time: Long, scope: Scope) = scope.getInvisible(key, namespace)
}
