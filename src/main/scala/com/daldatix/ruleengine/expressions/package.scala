package com.daldatix.ruleengine

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.Scope.{Scope, ScopeValueHelper}
import com.daldatix.ruleengine.expressions.conditions.{Condition, ConditionHelper, Equals, Or}
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, LazyExpression}
import com.daldatix.ruleengine.expressions.utility.IsEmptyExpression.IsEmptyExpressionHelper

/**
 * Contains implicit conversions to enhance building of the expressions
 */
package object expressions {

  /**
   * Enhancements for generic [[Expression]]
   *
   * @param expr Source expression to enhance
   * @tparam A The type of the expression
   */
  implicit class ExpressionHelper[A](expr: Expression[A]) {

    /**
     * @return A lazy wrapper of the original expression.
     */
    def withLazy = LazyExpression(expr)

    /**
     * Wraps the Expression[A] into an Expression[Option[A]]; a null result becomes None
     */
    def noneable: OptionalExpression[A] = new Expression[Option[A]] {
      // `Option(null)` is None, so a null result from `expr` never reaches callers as Some(null).
      override def eval(time: Long): Option[A] = Option(expr.eval(time))

      override def args: Set[Expression[_]] = Set(expr)
    }

  }

  type OptionalExpression[+A] = Expression[Option[A]]

  /**
   * Enhanced operations over set of scopes.
   * @param expr The expression on which to perform to operations
   */
  implicit class ScopesExpressionHelper(expr: Expression[Set[Scope]]) {

    /**
     * Creates a special expression that only returns scopes which are distinct by their visible keys and the
     * invisible keys provided in invisibleKeys
     * @param invisibleKeys The invisible keys that should take part in the distinct operation; other invisible keys are ignored
     */
    def distinct(invisibleKeys: InvisibleScopeKey*): Expression[Set[Scope]] = DistinctScopesExpression(expr, invisibleKeys.toSet)
  }
  /**
   * Private, so it is built only through `distinct`.
   */
  private case class DistinctScopesExpression(expr: Expression[Set[Scope]], invisibleKeys: Set[InvisibleScopeKey]) extends Expression[Set[Scope]] {
    override def eval(time: Long): Set[Scope] = {
      // Within a group of colliding scopes, the one kept is whichever `groupBy` lists first. Which
      // of several equal scopes survives is not defined.
      val scopes = expr.eval(time)
      // This looks ugly but what we try to do is to find scopes that are equal when ignoring the invisible keys
      // not listed in invisibleKeys. We then keep only unique.
      scopes.groupBy { scope => scope.visible ++ scope.invisible.filterKeys(invisibleKeys)}.values.map(_.head).toSet
    }

    override def args: Set[Expression[_]] = Set(expr)
  }

  /**
   * Extension operations for [[OptionalExpression]]
   * @param optional Source expression
   * @tparam A Type of expression
   */
  implicit class OptionalExpressionHelper[A](optional: OptionalExpression[A]) {

    /**
     * Creates an expression that returns the alternative value when the source expression is empty.
     * @param alternative An optional alternative value that will be used if the source expression is empty.
     * @tparam B Type of expression - must be a superclass of [[A]]
     */
    def orElse[B >: A](alternative: Option[B]): OptionalExpression[B] = {
      // The alternative is fixed when the expression is built and is the same for every evaluation
      // time.
      OrElseExpression(optional, alternative)
    }

    /**
     * Syntax sugar allows; expression isNot "value"
     * @param value A scala value of type [[A]]
     */
    def isNot(value: A): Condition = {
      isNot(ConstantExpression(value))
    }

    /**
     * Syntax sugar allows; expression isNot otherExpression
     * @param value Another expression of type [[A]]
     */
    def isNot(value: Expression[A]): Condition = {
      // Holds when the values differ and also when the source is empty, so an empty source passes
      // both `is` and `isNot`.
      Or(Equals(optional, value.noneable).not, optional.isEmpty)
    }

    /**
     * Syntax sugar allows; expression is otherExpression
     * @param value Another expression of type [[A]]
     */
    def is(value: Expression[A]): Condition = {
      // Holds on a match or an empty source. If `value` yields null, `noneable` turns it into
      // None, so it only matches an empty source, which already passes.
      Or(Equals(optional, value.noneable), optional.isEmpty)
    }

    /**
     * Syntax sugar allows; expression is "value"
     * @param value A scala value of type [[A]]
     */
    def is(value: A): Condition = {
      is(ConstantExpression(value))
    }
  }

  private case class OrElseExpression[A](expr: OptionalExpression[A], alternative: Option[A]) extends OptionalExpression[A] {
    override def eval(time: Long): Option[A] = {
      expr.eval(time).orElse(alternative)
    }

    /**
     * Only `expr` is reported as an argument because the alternative is a plain value, not an
     * expression.
     */
    override def args: Set[Expression[_]] = Set(expr)
  }

  /**
   * Extension operations for expressions that compute a [[Double]]
   * @param exp Source expression
   */
  implicit class OptionalDoubleExpressionExtensions(exp: OptionalExpression[Double]) {

    /**
     * Transforms the expression into an expression that returns a [[TimeSpan]]
     * @param units The [[TimeSpan.TimePeriod]] to use
     */
    def toTimeSpan(units: TimeSpan.TimePeriod): OptionalExpression[TimeSpan] = new Expression[Option[TimeSpan]]() {
      // `toLong` drops the fraction, so 2.9 becomes a span of 2 `units`. An empty source stays
      // None.
      override def eval(time: Long): Option[TimeSpan] = exp.eval(time).map(v => new TimeSpan(v.toLong,units))

      override def args: Set[Expression[_]] = Set(exp)
    }
  }

  /**
   * Extension operations for expressions that compute [[TimeSpan]]
   * @param exp Source expression
   */
  implicit class OptionalTimeSpanExpressionExtensions(exp: OptionalExpression[TimeSpan]) {

    /**
     * Transforms the expression into an expression that returns a [[Double]]
     * @param units The [[TimeSpan.TimePeriod]] to use
     */
    def toDouble(units: TimeSpan.TimePeriod): OptionalExpression[Double] = new Expression[Option[Double]]() {
      // Converts through milliseconds, so the result is the span measured in `units`. An empty
      // source stays None.
      override def eval(time: Long): Option[Double] = exp.eval(time).map(_.toMilliseconds / units.getMillisecondsInPeriod)

      override def args: Set[Expression[_]] = Set(exp)
    }
  }
}
