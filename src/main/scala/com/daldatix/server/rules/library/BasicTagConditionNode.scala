/*
 * An atomic tag condition that pairs a tag node with a predicate node.
 */
package com.daldatix.server.rules.library

case class BasicTagConditionNode(tagNode: TagNode, tagPredicateNode: TagPredicateNode) extends AtomicConditionNode[TagConditionType.type]
