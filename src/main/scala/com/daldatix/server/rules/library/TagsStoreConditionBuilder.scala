package com.daldatix.server.rules.library

import com.daldatix.server.common.data.conditions._

/**
  * A builder for a tags store condition (device filter) from an AST built from a tags condition.
  */
class TagsStoreConditionBuilder(tagsStoreConditionBuilderConfig: TagsStoreConditionBuilderConfig) {
	/**
	  * Build a condition from the given AST.
	  *
	  * @param tagConditionNode the root node of the AST
	  */
	@throws[BuilderException]
	def buildFromAST(tagConditionNode: ConditionNode[TagConditionType.type]): TagsStoreCondition = {
		tagConditionNode match {
			case BasicTagConditionNode(TagNode(tagName), EqualsStringTagPredicateNode(value)) => Equals(tagName, value)
			case BasicTagConditionNode(TagNode(tagName), NotEqualsStringTagPredicateNode(value)) => Not(Equals(tagName, value))
			case TrueTagConditionNode => True
			case FalseTagConditionNode => False
			case NotNode(inner) => Not(buildFromAST(inner))
			case AndNode(inners) => And(inners.map(buildFromAST))
			case OrNode(inners) => Or(inners.map(buildFromAST))
		}
	}
}
