/*
 * Parses tag conditions such as Tag(vendor) == "checkpoint" into tag condition nodes, and hands
 * the parser and a description to the inherited ConditionParser logic through conditionDescriptor;
 * atomic conditions then pass validation unchanged.
 */
package com.daldatix.server.rules.library

/**
  * Parser for tag conditions
  *
  * @param config configuration for parsing process
  */
class TagsConditionParser(protected val config: ConditionParserConfig) extends ConditionParser[TagConditionType.type] {
    /**
     * The ~! commits once a tag has parsed, so a missing or bad predicate reports an error instead
     * of backtracking.
     */
    private def basicCondition: Parser[ConditionNode[TagConditionType.type]] = tag ~! predicate ^^ {
        case t ~ p => BasicTagConditionNode(TagNode(t.tagName), p)
    }

    /**
     * withFailureMessage replaces the inner parse error with "Expected Tag".
     */
    private def tag: Parser[TagNode] = (tagKeyword ~> leftParen ~> identifier <~ rightParen ^^ (identifier => TagNode(identifier.s))) withFailureMessage ("Expected Tag")

    private def predicate: Parser[TagPredicateNode] =
        (equalsSign ~! stringLiteralNode ^^ {
            case _ ~ l => EqualsStringTagPredicateNode(l.string)
        }
        | notEqualsSign ~! stringLiteralNode ^^ {
            case _ ~ l => NotEqualsStringTagPredicateNode(l.string)
        })

    @throws[ValidationException]
    override def validateAndProcessAtomicCondition(atomicConditionNode: AtomicConditionNode[TagConditionType.type]): AtomicConditionNode[TagConditionType.type] = atomicConditionNode match {
        case b: BasicTagConditionNode => b
        case FalseTagConditionNode => FalseTagConditionNode
        case TrueTagConditionNode => TrueTagConditionNode
    }

    private val conditionDescription: String = "Device tags condition, e.g. Tag(vendor) == \"checkpoint\""

    /**
     * conditionDescription must stay above this line, since vals initialize in order and a later
     * one would still be null here.
     */
    protected override val conditionDescriptor = new ConditionDescriptor[TagConditionType.type](basicCondition, conditionDescription)
}
