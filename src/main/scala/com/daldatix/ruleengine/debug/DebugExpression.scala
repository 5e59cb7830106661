package com.daldatix.ruleengine.debug

import java.lang.reflect.Field

import com.daldatix.ruleengine.debug.DebugDecorator.UnnamedExpressionDefaultName
import com.daldatix.ruleengine.expressions.Expression
import org.slf4j.Logger

import scala.reflect.classTag

/**
 * An expression that wraps another expression ('expr') and writes debug messages before and after evaluating it
 */
case class DebugExpression[A](expr: Expression[A], logger: Logger, exprName: String) extends Expression[A] {

  /**
   * Logs before and after delegating, so each log line names the expression and its result, or the
   * failure.
   */
  override def eval(time: Long): A = {
    logger.debug(s"Evaluating expression '$exprName' " +
      s"(class='${expr.getClass.getName}'," +
      s" debug-info=[${parseDebugInfo(expr)}]")
    try {
      val evaluation = expr.eval(time)
      logger.debug(s"Evaluation of '$exprName' was: $evaluation")
      evaluation
    } catch {
      // Only Exception is caught; the same instance is rethrown after logging, so callers see the
      // original failure.
      case e: Exception =>
        logger.error(s"Error occurred during evaluation of '$exprName'", e)
        throw e
    }
  }

  override def args: Set[Expression[_]] = Set(expr)

  /**
   * Reads fields declared on the runtime class itself, not inherited ones, and puts back each
   * field's original accessibility afterwards.
   */
  private def parseDebugInfo(expr: Expression[A]): Any = {
    def fieldToString(field: Field): String = {
      val isAccessible = field.isAccessible
      if (!isAccessible) field.setAccessible(true)
      val string = s"${field.getName}=${field.get(expr)}"
      if (!isAccessible) field.setAccessible(false)
      string
    }

    expr.getClass.getDeclaredFields.map(fieldToString).mkString(",")
  }

}

/**
 * A decorator for expressions that adds a debug log.
 * Use this decorator to extract debug information for a rule or part of it
 * <p>
 * The decorator works by traversing the fields of the decorated expression and replacing
 * each expression field with its corresponding DebugExpression. The decorated expression
 * is therefore modified by this class
 * </p>
 */
class DebugDecorator {

  /**
   * Adds a debug log to the given expression.
   * @param expr The expression to add logging to
   * @param logger The logger to use to write the logging information to
   * @tparam A the return type of the expression
   * @return A DebugExpression whose eval method first logs debug messages and then calls the eval
   *         method of 'expr'
   */
  def withDebug[A](expr: Expression[A], logger: Logger): Expression[A] = {
    // A NamedExpression wrapper is dropped: its inner expression is decorated and its name becomes
    // the log label.
    val (exprToDebug, exprName) = expr match {
      case ne: NamedExpression[A] => (ne.expr, ne.name)
      case _ => (expr, UnnamedExpressionDefaultName)
    }
    // Mutates the expression in place, recursing through withDebug into every child before
    // wrapping.
    replaceFieldsWithDebug(exprToDebug, logger)
    DebugExpression(exprToDebug, logger, exprName)
  }

  private def replaceFieldsWithDebug(expr: Expression[_], logger: Logger): Unit = {
    val fields = expr.getClass.getDeclaredFields
    replaceExpressionFields(expr, logger, fields)
    replaceCollectionFields(expr, logger, fields)
  }

  private def replaceExpressionFields(expr: Expression[_], logger: Logger, fields: Array[Field]): Unit = {
    def expressionFieldToDebug(field: Field): Unit = {
      val argExpression = field.get(expr).asInstanceOf[Expression[_]]
      val debugExpression = argExpression match {
        case decorated: DebugExpression[_] => decorated
        case _ => withDebug(argExpression, logger)
      }
      field.set(expr, debugExpression)
    }

    // fields whose declared type can hold an Expression (other than a plain Object)
    for {
      field <- fields
      // Object fields are excluded because Object is assignable from every type, so every field of
      // that type would match.
      if field.getType != classOf[Object]
      // Matches fields whose declared type can hold an Expression, so a DebugExpression can be
      // stored back.
      if field.getType.isAssignableFrom(classTag[Expression[_]].runtimeClass)
    } {
      modifyField(field, expressionFieldToDebug)
    }
  }

  private def replaceCollectionFields(expr: Expression[_], logger: Logger, fields: Array[Field]): Unit = {
    def iterableFieldToDebug(field: Field): Unit = {
      val iterable = field.get(expr).asInstanceOf[Iterable[_]]
      field.set(expr, toIterableWithDebug(iterable, logger))
    }

    for {
      field <- fields
      if field.getType != classOf[Object]
      // Opposite direction from the expression check: the field's type must be Iterable or a
      // subtype of it.
      if classTag[Iterable[_]].runtimeClass.isAssignableFrom(field.getType)
    } {
      modifyField(field, iterableFieldToDebug)
    }
  }

  private def modifyField(field: Field, modifier: Field => Unit): Unit = {
    val isAccessible = field.isAccessible
    if (!isAccessible) field.setAccessible(true)
    modifier(field)
    if (!isAccessible) field.setAccessible(false)
  }

  /**
   * Nested iterables are decorated recursively; items that are neither iterables nor expressions
   * stay unchanged.
   */
  private def toIterableWithDebug(iterable: Iterable[_], logger: Logger): Iterable[_] = {
    def toDebug(item: Any): Any = {
      val itemType = item.getClass
      if (classTag[Iterable[_]].runtimeClass.isAssignableFrom(itemType)) {
        toIterableWithDebug(item.asInstanceOf[Iterable[_]], logger)
      } else if (classTag[Expression[_]].runtimeClass.isAssignableFrom(itemType)) {
        item match {
          case decorated: DebugExpression[_] => decorated
          case _ => withDebug(item.asInstanceOf[Expression[_]], logger)
        }
      } else {
        item
      }
    }

    iterable match {
      case map: scala.collection.Map[_, _] => map.map { case (key, value) => (key, toDebug(value)) }
      case _ => iterable.map(toDebug)
    }
  }

}

object DebugDecorator {
  /**
   * Log label for expressions not wrapped in NamedExpression.
   */
  private[debug] val UnnamedExpressionDefaultName = "???"
}
