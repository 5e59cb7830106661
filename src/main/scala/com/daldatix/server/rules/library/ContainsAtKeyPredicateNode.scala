/*
 * MetricPredicateNode holding a StringConstant value and a plain String key; case-class equality
 * compares both fields.
 */
package com.daldatix.server.rules.library

case class ContainsAtKeyPredicateNode(
  val value: StringConstant,
  val key: String) extends MetricPredicateNode {}
