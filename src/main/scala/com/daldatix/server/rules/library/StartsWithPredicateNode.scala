/*
 * A metric predicate node holding one StringConstant, shaped like the ends-with node.
 */
package com.daldatix.server.rules.library

case class StartsWithPredicateNode(value: StringConstant) extends MetricPredicateNode
