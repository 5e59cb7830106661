package com.daldatix.ruleengine.expressions.scope

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.Scope

import scala.collection.TraversableLike
import scala.collection.generic.CanBuildFrom

/**
  * An expression which converts each element of a collection into a scope containing it under a specified key.
  * @param expr The expression producing the collection to convert.
  * @param key The key for the value under the scope.
  * @param bf A [[CanBuildFrom]] that allows building the resulting collection.
  * @tparam Repr The resulting representation of the previous collection.
  * @tparam That The resulting collection to build.
  */
case class ToScopeExpression[Repr, That](expr: Expression[TraversableLike[_, Repr]], key: String)
                                        (implicit bf: CanBuildFrom[Repr, Scope, That]) extends Expression[That] {

  override def eval(time: Long): That = {
    val res = expr.eval(time)
    // Each element becomes a one-entry scope under key; bf picks the resulting collection type,
    // and an empty input gives an empty result.
    res.map(s => Scope(key -> s))
  }

  /**
   * The key is a plain string, so only the source expression is a child.
   */
  override def args: Set[Expression[_]] = Set(expr)
}
