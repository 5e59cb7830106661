/*
 * Marker traits for the condition syntax tree: conditions and atomic conditions, constants, double
 * constants, named config parameters, and aggregation specifiers.
 */
package com.daldatix.server.rules.library

trait ASTNode

trait ConditionNode[T <: ConditionType] extends ASTNode

trait AtomicConditionNode[T <: ConditionType] extends ConditionNode[T]

trait ConstantNode extends ASTNode

trait DoubleConstant extends ConstantNode

trait ConfigParameterNode extends ConstantNode {
	def parameterName: String
}

trait AggregationSpecifier extends ASTNode
