/*
 * MetricPredicateNode holding a regex as a raw String; nothing here compiles or checks that
 * pattern.
 */
package com.daldatix.server.rules.library

case class RegexMatchPredicateNode(
  val regex: String) extends MetricPredicateNode {}
