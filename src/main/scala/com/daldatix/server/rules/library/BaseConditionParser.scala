/*
 * Parses textual rule conditions into trees of ConditionNode using Scala parser combinators.
 * Keyword and symbol parsers turn fixed text into singleton tokens, and the literal parsers wrap
 * matched text in token case classes. condition layers "or", "and" and "not" over an atomic parser
 * that the implementing parser supplies through a ConditionDescriptor. After parsing,
 * validateAndProcess walks the tree and applies a per-atom function. textSnippet shortens the
 * remaining input for error messages to fit config.maxRemainingTextSizeForErrorMsg.
 */
package com.daldatix.server.rules.library

import scala.util.parsing.combinator.RegexParsers

trait BaseConditionParser extends RegexParsers {
  protected def config: ConditionParserConfig

  /**
   * Pairs the atomic parser with the phrase that condition puts after "Expected " when parsing
   * fails.
   */
  case class ConditionDescriptor[T <: ConditionType](atomicCondition: Parser[ConditionNode[T]], descriptionOfExpected: String)

  protected def tagKeyword: Parser[TAG.type ] = "Tag" ^^^ TAG
  protected def andKeyword: Parser[AND.type ] = "and" ^^^ AND
  protected def orKeyword: Parser[OR.type ] = "or" ^^^ OR
  protected def notKeyword: Parser[NOT.type ] = "not" ^^^ NOT
  protected def isEmptyKeyword: Parser[IS_EMPTY.type ] = "isEmpty" ^^^ IS_EMPTY
  protected def inKeyword: Parser[IN.type ] = "in" ^^^ IN
  protected def anyKeyword: Parser[ANY.type ] = "any" ^^^ ANY
  protected def allKeyword: Parser[ALL.type ] = "all" ^^^ ALL
  protected def atLeastKKeyword: Parser[AT_LEAST_K.type ] = "at-least-k" ^^^ AT_LEAST_K
  protected def percent: Parser[PERCENT.type ] = "%" ^^^ PERCENT
  protected def strMetricKeyword: Parser[STR_METRIC.type ] = "StrMetric" ^^^ STR_METRIC
  protected def objArrayMetricKeyword: Parser[OBJ_ARRAY_METRIC.type ] = "ObjArrayMetric" ^^^ OBJ_ARRAY_METRIC
  protected def doubleMetricKeyword: Parser[DOUBLE_METRIC.type ] = "DoubleMetric" ^^^ DOUBLE_METRIC
  protected def containsKeyword: Parser[CONTAINS.type ] = "contains" ^^^ CONTAINS
  protected def matchesRegexKeyword: Parser[MATCHES_REGEX.type ] = "matchesRegex" ^^^ MATCHES_REGEX
  protected def startsWithKeyword: Parser[STARTS_WITH.type ] = "startsWith" ^^^ STARTS_WITH
  protected def endsWithKeyword: Parser[ENDS_WITH.type ] = "endsWith" ^^^ ENDS_WITH
  protected def configKeyword: Parser[CONFIG.type ] = "config" ^^^ CONFIG
  // Set related keywords
  protected def equalsAsSetKeyword : Parser[EQUAL_AS_SETS.type ] = "equalsAsSet" ^^^ EQUAL_AS_SETS
  protected def atKeyKeyword : Parser[AT_KEY.type ] = "atKey" ^^^ AT_KEY

  protected def leftParen: Parser[LEFT_PAREN.type ] = "(" ^^^ LEFT_PAREN
  protected def rightParen: Parser[RIGHT_PAREN.type ] = ")" ^^^ RIGHT_PAREN
  protected def leftBracket: Parser[LEFT_BRACKET.type ] = "[" ^^^ LEFT_BRACKET
  protected def rightBracket: Parser[RIGHT_BRACKET.type ] = "]" ^^^ RIGHT_BRACKET
  // Set related syntax
  protected def leftBrace: Parser[LEFT_BRACE.type ] = "{" ^^^ LEFT_BRACE
  protected def rightBrace: Parser[RIGHT_BRACE.type ] = "}" ^^^ RIGHT_BRACE
  protected def comma: Parser[COMMA.type ] = "," ^^^ COMMA

  // Tag related syntax
  protected def dollar: Parser[DOLLAR.type ] = "$" ^^^ DOLLAR
  protected def colon: Parser[COLON.type ] = ":" ^^^ COLON

  protected def fatArrow: Parser[FAT_ARROW.type ] = "=>" ^^^ FAT_ARROW
  protected def equalsSign: Parser[EQUALS.type ] = "==" ^^^ EQUALS
  /**
   * Both "!=" and "<>" produce the same NOT_EQUALS token.
   */
  protected def notEqualsSign: Parser[NOT_EQUALS.type ] = ("!=" | "<>") ^^^ NOT_EQUALS
  /**
   * The literal "<" also matches the start of "<=", and ">" the start of ">=". An alternative that
   * lists these must try the longer sign first for it to be read whole.
   */
  protected def lessThanSign: Parser[LESS_THAN.type ] = "<" ^^^ LESS_THAN
  protected def lessThanOrEqualToSign: Parser[LESS_THAN_OR_EQUALS_TO.type ] = "<=" ^^^ LESS_THAN_OR_EQUALS_TO
  protected def greaterThanSign: Parser[GREATER_THAN.type ] = ">" ^^^ GREATER_THAN
  protected def greaterThanOrEqualToSign: Parser[GREATER_THAN_OR_EQUALS_TO.type ] = ">=" ^^^ GREATER_THAN_OR_EQUALS_TO

  /**
   * Must start with a letter or underscore; hyphens and digits are allowed afterwards, so
   * "my-tag_2" and even "at-least-k" match.
   */
  protected def identifier: Parser[IDENTIFIER] = (
     """[a-zA-Z_][a-zA-Z_0-9-]*""".r ^^ { (str) => IDENTIFIER(str) }
    withFailureMessage "Expected valid identifier"
  )

  /**
   * There is no escape mechanism: the content is everything up to the next double quote, so a
   * quote can never appear inside the value.
   */
  protected def stringLiteral: Parser[STRING_LITERAL] = {
    "\"" ~> """[^"]*""".r <~ "\"" ^^ STRING_LITERAL
  }

  /**
   * Accepts an optional minus, digits and an optional fraction. "3." gives 3.0, while ".5" and
   * exponent forms such as "1e3" are rejected.
   */
  protected def doubleLiteral: Parser[DOUBLE_LITERAL] = (
    """-?\d+(\.\d*)?""".r ^^ { doubleAsString => DOUBLE_LITERAL(doubleAsString.toDouble) }
      withFailureMessage "Expected number"
    )

  /**
   * Text outside the Int range, such as "3000000000", matches the regex, but toInt then throws
   * NumberFormatException.
   */
  protected def intLiteral: Parser[INT_LITERAL] = (
    """-?\d+""".r ^^ { intAsString => INT_LITERAL(intAsString.toInt) }
      withFailureMessage "Expected integer"
    )
  // This is useful when reporting errors. In case of an input string that is too big, we need to cut it to smaller pieces.
  protected def textSnippet(pos: Int, remainingText: String): String = {
    val prefix = { if (pos == 0) "\"" else "\"..." }
    // Example with a maximum of 20, pos 5 and 30 remaining characters: prefix is "\"..." (4
    // chars), and 4+30 > 19, so suffix is "...\"". The text gets min(30, 20-4-4) = 12 characters,
    // for 20 in total.
    val suffix = { if (prefix.length + remainingText.length <= config.maxRemainingTextSizeForErrorMsg-1) "\"" else "...\"" }

    prefix + remainingText.substring(0, math.min(remainingText.length,config.maxRemainingTextSizeForErrorMsg-prefix.length-suffix.length)) + suffix
  }

  protected def stringLiteralNode: Parser[StringLiteralNode] = (
      stringLiteral ^^ {lit => StringLiteralNode(lit.str)}
      withFailureMessage "Expected string literal surrounded by quotes"
      )

  // Either an atomic condition or a full condition wrapped in parentheses.
  private def singleCondition[T <: ConditionType](condDescriptor: ConditionDescriptor[T]): Parser[ConditionNode[T]] = {
    // The atomic parser is tried first; parentheses recurse into the full grammar, so any nesting
    // depth is accepted.
    condDescriptor.atomicCondition | (leftParen ~> condition(condDescriptor) <~ rightParen)
  }

  /**
   * "or" has the lowest precedence. A lone operand is returned unchanged, and "a or b or c"
   * becomes one OrNode with three children rather than nested pairs. Any failure is reported as
   * "Expected <description>".
   */
  def condition[T <: ConditionType](condDescriptor: ConditionDescriptor[T]): Parser[ConditionNode[T]] = (
    (
      possibleAndCondition(condDescriptor) ~! (orKeyword ~> possibleAndCondition(condDescriptor)).* ^^
        { case and~moreAnds => if (moreAnds.nonEmpty) OrNode(and +: moreAnds) else and }
      ).withFailureMessage(s"Expected ${condDescriptor.descriptionOfExpected}")
    )

  /**
   * "and" binds tighter than "or", so "a or b and c" yields OrNode(a, AndNode(b, c)).
   */
  private def possibleAndCondition[T <: ConditionType](condDescriptor: ConditionDescriptor[T]): Parser[ConditionNode[T]] = (
      possibleNotCondition(condDescriptor) ~! (andKeyword ~> possibleNotCondition(condDescriptor)).* ^^
        { case or~moreOrs => if (moreOrs.nonEmpty) AndNode(or +: moreOrs) else or }
    )

  private def possibleNotCondition[T <: ConditionType](condDescriptor: ConditionDescriptor[T]): Parser[ConditionNode[T]] = {
    // "not" applies to a single condition only. "not not a" is rejected unless the atomic parser
    // accepts it, while "not (not a)" works.
    singleCondition(condDescriptor) | (notKeyword ~> singleCondition(condDescriptor) ^^ NotNode.apply)
  }

  @throws[ValidationException]
  protected def validateAndProcess[T <: ConditionType](condNode: ConditionNode[T], atomicValidationFunction: AtomicConditionNode[T] => AtomicConditionNode[T]): ConditionNode[T]= condNode match {
    case OrNode(innerNodes) => OrNode(innerNodes.map(inner => validateAndProcess(inner,atomicValidationFunction)))
    case AndNode(innerNodes) => AndNode(innerNodes.map(inner => validateAndProcess(inner,atomicValidationFunction)))
    case NotNode(innerNode) => NotNode(validateAndProcess(innerNode,atomicValidationFunction))
    case atomicNode: AtomicConditionNode[T] => atomicValidationFunction(atomicNode)
  }
}
