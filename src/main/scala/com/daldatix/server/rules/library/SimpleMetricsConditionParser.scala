/*
 * Parses metric conditions whose constants are only quoted string or number literals, and passes
 * each parsed atomic condition to the shared simple-condition validation.
 */
package com.daldatix.server.rules.library

class SimpleMetricsConditionParser(val config: ConditionParserConfig)
  extends ConditionParser[SimpleMetricConditionType.type] with BaseMetricsConditionParser {

  override protected def stringConstant: Parser[StringConstant] = stringLiteralNode

  override protected def doubleConstant: Parser[DoubleConstant] = numberLiteralNode

  /**
   * Tries a string literal first, then a number, and replaces either failure with one message
   * naming both accepted forms.
   */
  override protected def constant: Parser[ConstantNode] = {
    (stringLiteralNode | numberLiteralNode).withFailureMessage("Expected either a string literal surrounded by quotes or a number literal")
  }

  /**
   * Any ValidationException comes from the shared simple-condition check.
   */
  @throws[ValidationException]
  override def validateAndProcessAtomicCondition(atomicConditionNode: AtomicConditionNode[SimpleMetricConditionType.type]): AtomicConditionNode[SimpleMetricConditionType.type] = {
    validateAndProcessAtomicSimpleCondition(atomicConditionNode)
  }

  override protected val conditionDescriptor: ConditionDescriptor[SimpleMetricConditionType.type] = basicConditionDescriptor
}
