package com.daldatix.ruleengine.expressions.core

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.scope.{ScopableExpression, ToScopeExpression}
import com.daldatix.ruleengine.utility.{ExpressionTreeParser, ForTreeParser}

object ForExpression {
  def apply[A, B](
    collection: Expression[Set[B]],
    scopeKey: String,
    evaluator: Expression[A],
    parser: ForTreeParser): ForExpression[A] =
    ForExpression(ToScopeExpression[Set[B], Set[Scope]](collection, scopeKey), evaluator, parser)

  def apply[A, B](
    collection: Expression[Set[B]],
    scopeKey: String,
    evaluator: Expression[A]): ForExpression[A] =
    ForExpression(ToScopeExpression[Set[B], Set[Scope]](collection, scopeKey), evaluator, new ForTreeParser(new ExpressionTreeParser()))
}

/**
  * A statement that helps encapsulate an item that needs to be evaluated for every item in a collection.
  *
  * For example:
  *  {{{
  *  // For every component evaluate if it's high load
  *  ForExpression(
  *    LoadDataExpression(Set("load")).onlyValue(),
  *    "component",
  *    load => load > 10
  *  )
  *  }}}
  *
  * @param collection The expression that determines the items to iterate over and evaluate
  * @param evaluator  The expression to evaluate for every item
  * @tparam A The type of the evaluation result for every item
  */
case class ForExpression[A](
  collection: Expression[Set[Scope]],
  evaluator: Expression[A],
  parser: ForTreeParser = new ForTreeParser(new ExpressionTreeParser())
) extends ScopableExpression[Map[Scope, A]] {

  /**
   * Collected once, from the evaluator tree, when this expression is built.
   */
  private val nestedLazys = parser.allLazyExpressions(nestedExpressions)
  private val nestedScopables = parser.allScopableExpressions(nestedExpressions)

  /**
    * The args to this expression
    */
  override def args = Set(collection, evaluator)

  /**
   * Every item gets its own scope and its own evaluation; the returned map is keyed by those
   * per-item scopes.
   */
  override protected def evalWithScope(time: Long, parentScope: Scope): Map[Scope, A] = {
    // Item scopes are built on top of the parent scope, so the evaluator still sees the keys of
    // the enclosing scope.
    val scopes:Set[Scope] = collection.eval(time).map(parentScope ++ _)
    // Items whose merged scopes are equal collapse into one entry, because both the scopes and the
    // result are keyed sets.
    scopes.map(scope => {
      // initialize all nested lazy expressions
      initializeNested(scope)

      // evaluate
      val evaluation = evaluator.eval(time)

      // forget all nested lazy expressions
      initializeNested(parentScope)
      scope -> evaluation
    }).toMap
  }

  private def nestedExpressions: Seq[Expression[_]] = Seq(evaluator)

  /**
   * Forgetting cached lazy values before rescoping keeps one item's cached result from leaking
   * into the next item.
   */
  private def initializeNested(scope: Scope): Unit = {
    nestedLazys.foreach(_.forget())
    nestedScopables.foreach(_.setScope(scope))
  }

}
