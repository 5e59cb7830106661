/*
 * Resolves a named parameter from the configuration attached to an evaluation scope, falling back
 * to a default expression when no value is configured. The runtime type of A selects which
 * ParameterValue accessor converts the stored value. Errors other than EvaluationException are
 * wrapped with the parameter name and scope.
 */
package com.daldatix.server.rules.config.expressions

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.Scope.{Scope, ScopeValueHelper}
import com.daldatix.ruleengine.expressions.core.ConstantExpression
import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.ruleengine.expressions.{EvaluationException, Expression}
import com.daldatix.server.common.{AlertNotificationSettings, ParameterValue}

import scala.reflect.runtime.universe._
import scala.util.control.NonFatal

case class DynamicParameterExpression[A: TypeTag](parameterName: String, defaultValue: Expression[A]) extends ScopableExpression[A] {
  @throws[EvaluationException]
  override protected def evalWithScope(time: Long, scope: Scope): A = {
    try {

      // A scope without configuration and a configuration lacking the name both give None, so both
      // fall back to defaultValue.
      scope.getConfiguration.flatMap(_.parameters.get(parameterName)) match {
        case Some(configuredParameter) =>

          // Get the right 'as' method for extracting the value of the parameter based on A (the Expression's type)
          getCastMethod()(configuredParameter)
        case None => defaultValue.eval(time)
      }
    } catch {
      // Rethrown unchanged, so the unknown-type error from getCastMethod is not wrapped twice.
      case e: EvaluationException => throw e // No need to wrap again
      case NonFatal(e) => throw new EvaluationException(s"Failed to query parameter:= $parameterName with scope:= $scope", e)
    }
  }

  override def args: Set[Expression[_]] = Set(defaultValue)

  /**
   * Non-enum types must match exactly via =:=, so List[String] would not match Seq[String]; enums
   * match any subtype of java.lang.Enum. For example, A = Long selects asLong.
   */
  private def getCastMethod(): DynamicParameterExpression.CastMethod[A] = {
    val tpe = typeOf[A]
    val castMethod: ParameterValue => Any =
      if(tpe =:= typeOf[String])
        p => p.asString
      else if(tpe =:= typeOf[Boolean])
        p => p.asBoolean
      else if(tpe =:= typeOf[Int])
        p => p.asInteger
      else if(tpe =:= typeOf[Long])
        p => p.asLong
      else if(tpe =:= typeOf[Double])
        p => p.asDouble
      else if(tpe =:= typeOf[TimeSpan])
        p => p.asTimeSpan
      else if (tpe =:= typeOf[Seq[String]])
        p => p.asSeq
      else if (tpe =:= typeOf[Seq[Seq[String]]])
        p => p.as2DSeq
      else if (tpe <:< typeOf[java.lang.Enum[_]])
        p => {
          // The enum class is recovered from the type symbol at runtime and cast to a self-bounded
          // Enum so asEnumValue accepts it.
          val clazz = runtimeMirror(getClass.getClassLoader).runtimeClass(tpe.typeSymbol.asClass).asInstanceOf[Class[A]]
          p.asEnumValue(clazz.asInstanceOf[Class[E] forSome { type E <: Enum[E] }])
        }
      else if(tpe =:= typeOf[AlertNotificationSettings])
        p => p.asAlertNotificationSettings
      else
        throw new EvaluationException(s"Unknown parameter type requested: $tpe")
    // The branch chosen for A returns an A, so the Any result is cast.
    castMethod.asInstanceOf[DynamicParameterExpression.CastMethod[A]]
  }
}

object DynamicParameterExpression {
  def withConstantDefault[A: TypeTag](parameterName: String, defaultValue: A) =
    new DynamicParameterExpression(parameterName, new ConstantExpression[A](defaultValue))

  private type CastMethod[A] = ParameterValue => A
}
