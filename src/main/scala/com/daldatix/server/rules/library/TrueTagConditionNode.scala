package com.daldatix.server.rules.library

/**
 * A singleton atomic tag condition with no operands, the counterpart of FalseTagConditionNode.
 */
case object TrueTagConditionNode extends AtomicConditionNode[TagConditionType.type]
