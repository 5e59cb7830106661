/*
 * Aliases Condition to Expression[Option[Boolean]] and lets any condition be negated by wrapping
 * it in Not.
 */
package com.daldatix.ruleengine.expressions

package object conditions {
  type Condition = Expression[Option[Boolean]]

  implicit class ConditionHelper(condition: Condition) {
    def not = Not(condition)
  }

}
