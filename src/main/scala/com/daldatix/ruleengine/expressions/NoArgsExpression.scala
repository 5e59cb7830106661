/*
 * Leaf expressions with no child expressions, so args is always empty.
 */
package com.daldatix.ruleengine.expressions

trait NoArgsExpression[+A] extends Expression[A] {
  override def args: Set[Expression[_]] = Set()
}
