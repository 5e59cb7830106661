/*
 * A field-less singleton atomic condition node typed by TagConditionType.
 */
package com.daldatix.server.rules.library

case object FalseTagConditionNode extends AtomicConditionNode[TagConditionType.type]
