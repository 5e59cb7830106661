/*
 * Parses and validates aggregated metric conditions such as any[cpu-id =>
 * id1](DoubleMetric(cpu-usage) > 70.0), using Scala parser combinators. Each condition is an
 * aggregation specifier, a bracketed tag list with an optional alert items id after a fat arrow,
 * and a parenthesised simple condition. The conditionDescriptor passes basicCondition to the base
 * parser machinery. That machinery then hands each parsed atomic node to
 * validateAndProcessAtomicCondition. Any rule broken there throws ValidationException.
 */
package com.daldatix.server.rules.library

class FullMetricsConditionParser(val config: ConditionParserConfig) extends ConditionParser[FullMetricConditionType.type] with BaseMetricsConditionParser {

  override protected def stringConstant: Parser[StringConstant] = stringLiteralNode | stringConfigParameter

  override protected def doubleConstant: Parser[DoubleConstant] = numberLiteralNode | doubleConfigParameter

  /**
   * Untyped config parameters are accepted here because the expected type of a bare constant is
   * not yet known; withFailureMessage replaces the combined error from the three alternatives.
   */
  override protected def constant: Parser[ConstantNode] = (stringLiteralNode | numberLiteralNode | untypedConfigParameter withFailureMessage
    ("Expected either a string literal surrounded by quotes, a number literal, or a ${config:parameterName}-reference to a configuration parameters"))

  private def basicCondition: Parser[ConditionNode[FullMetricConditionType.type]] =
    // The commit (~!) after the tags aggregation stops backtracking, so a malformed parenthesised
    // condition reports its own error.
    tagsAggregation ~! (leftParen ~> condition(basicConditionDescriptor) <~ rightParen) ^^ {
      case tagsAggregation ~ simpleCondition => BasicFullMetricConditionNode(tagsAggregation, simpleCondition)
    }

  private def aggregationSpecifier: Parser[AggregationSpecifier] =
    anyKeyword ^^^ AnyAggregation |
      allKeyword ^^^ AllAggregation |
      atLeastKKeyword ~>! atLeastKSpecifier

  /**
   * The literal is read as a double and only integral values are kept: at-least-k{3} gives
   * AtLeastKAggregeation(3), while {2.5} fails with "Expected integer, got: 2.5".
   */
  private def atLeastKSpecifier: Parser[AggregationSpecifier] = (leftBrace ~>! doubleLiteral <~ rightBrace) ^? ({
    case DOUBLE_LITERAL(double) if double.isValidInt => AtLeastKAggregeation(double.toInt)
  }, {
      literal => s"Expected integer, got: ${literal.double}"
    }) | (percent ~>! atLeastKPercentSpecifier).withFailureMessage("Expected either at-least-k%{number} or at-least-k{integer}")

  private def atLeastKPercentSpecifier: Parser[AggregationSpecifier] = leftBrace ~> doubleLiteral <~ rightBrace ^^ {
    case DOUBLE_LITERAL(double) => AtLeastKPercentAggregation(double)
  }

  /**
   * The leading identifier is optional, so an empty bracket yields an empty sequence.
   */
  private def tagsList: Parser[Seq[String]] = identifier.? ~ (comma ~> identifier).* ^^ {
    case identifierOption ~ moreIdentifiers =>
      (identifierOption.toSeq ++ moreIdentifiers).map(_.s)
  }

  /**
   * Example: any[cpu-id => id1] becomes TagsAggregation(AnyAggregation, Seq("cpu-id"),
   * Some("id1")).
   */
  protected def tagsAggregation: Parser[TagsAggregation] = aggregationSpecifier ~! (leftBracket ~> tagsList) ~!
    (fatArrow ~>! identifier).? <~! rightBracket ^^ {
      case aggregationSpec ~ tagsList ~ identifierOption =>
        TagsAggregation(aggregationSpec, tagsList, identifierOption.map(_.s))
    }
    
  override protected def validateAndProcessAtomicCondition(
    atomicConditionNode: AtomicConditionNode[FullMetricConditionType.type]): AtomicConditionNode[FullMetricConditionType.type] = {

    atomicConditionNode match {
      case BasicFullMetricConditionNode(tagsAggregation, simpleMetricCondition) => {
        // The inner simple condition is validated first; its processed form replaces the original
        // in the returned node.
        val newSimpleCondition = validateAndProcess(simpleMetricCondition, validateAndProcessAtomicSimpleCondition)

        // An empty tag list allows only any[] with no alert items id.
        if (tagsAggregation.tagNames.isEmpty) {
          if (tagsAggregation.alertItemsId.isDefined) {
            throw new ValidationException("Cannot have an alert items id without aggregation tags in the brackets")
          }
          if (tagsAggregation.aggregationSpecifier != AnyAggregation) {
            throw new ValidationException("Only the 'any' aggregation is allowed with an empty tags list")
          }
        }

        // A condition with no metrics must sit in an empty any[] clause.
        if (!RuleHelper.hasMetrics(simpleMetricCondition)) {
          if (tagsAggregation.aggregationSpecifier != AnyAggregation || !tagsAggregation.tagNames.isEmpty) {
            throw ValidationException("If a condition does not refer to any metrics, it can only be in an empty any[] clause without tags or alert items");
          }
        }

        tagsAggregation.aggregationSpecifier match {
          case AnyAggregation => //All good - nothing else to check
          case AllAggregation => //All good - nothing else to check
          case AtLeastKAggregeation(k) => {
            if (k <= 0) {
              throw new ValidationException(s"The value k in at-least-k should be positive. Got: $k")
            }
          }
          case AtLeastKPercentAggregation(kPercent) => {
            // Bounds are exclusive: at-least-k%{100} and at-least-k%{0} are both rejected.
            if (kPercent <= 0.0 || kPercent >= 100.0) {
              throw new ValidationException(s"The percentage value k in at-least-k% should be strictly greater than 0 and strictly less than 100. Got: $kPercent")
            }
          }
        }

        BasicFullMetricConditionNode(tagsAggregation, newSimpleCondition)
      }

      // Constant true and false nodes need no checks and pass through unchanged.
      case FalseFullMetricConditionNode => FalseFullMetricConditionNode
      case TrueFullMetricConditionNode  => TrueFullMetricConditionNode
    }
  }

  private val conditionDescription = "Aggregated metrics condition, e.g. any[cpu-id => id1](DoubleMetric(cpu-usage) > 70.0)"
  protected override val conditionDescriptor = ConditionDescriptor(basicCondition, conditionDescription)

}
