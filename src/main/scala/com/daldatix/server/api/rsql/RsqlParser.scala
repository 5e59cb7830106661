package com.daldatix.server.api.rsql

import scala.util.parsing.combinator.RegexParsers

/**
 * Parses RSQL queries into an RsqlCondition tree, e.g. `severity=in=(0,1);resolved==false,headline=like='%disk%'`.
 * ";" is AND and "," is OR, AND binding tighter; parentheses group. The comparison operators are ==, !=,
 * =gt= or >, =ge= or >=, =lt= or <, =le= or <=, =in=, =out=, =like=, =ilike= and =isnull= (with true or false).
 * A value is a list in parentheses, a quoted string (' or ", backslash escapes), true/false, or any other
 * unquoted word.
 */
object RsqlParser extends RegexParsers {

  /**
   * None when the query is empty or does not parse.
   */
  def apply(query: String): Option[RsqlCondition] = parse(query).toOption

  /**
   * The condition, or the parser's reason when the query is empty or does not parse.
   */
  def parse(query: String): Either[String, RsqlCondition] = parseAll(orExpression, query) match {
    case Success(condition, _) => Right(condition)
    case failure: NoSuccess => Left(failure.msg)
  }

  /**
   * Every tag must equal its value; None for no tags.
   */
  def apply(tags: Map[String, String]): Option[RsqlCondition] =
    if (tags.isEmpty) None
    else Some(AndExpression(tags.toSeq.map {
      case (key, value) => ComparisonExpression(SelectorExpression(key), EqSymbol, EscConstExpression(value))
    }))

  private def orExpression: Parser[RsqlCondition] = rep1sep(andExpression, ",") ^^ { conditions =>
    if (conditions.size == 1) conditions.head else OrExpression(conditions)
  }

  private def andExpression: Parser[RsqlCondition] = rep1sep(constraint, ";") ^^ { conditions =>
    if (conditions.size == 1) conditions.head else AndExpression(conditions)
  }

  private def constraint: Parser[RsqlCondition] = ("(" ~> orExpression <~ ")") | comparison

  private def comparison: Parser[RsqlCondition] = selector ~ operator ~ arguments ^^ {
    case field ~ op ~ args => ComparisonExpression(field, op, args)
  }

  private def selector: Parser[SelectorExpression] = """[^\s=!<>();,'"]+""".r ^^ SelectorExpression

  // Longer operators come before their prefixes (">=" before ">").
  private def operator: Parser[RsqlComparisonSymbol] =
    "==" ^^^ EqSymbol |
      "!=" ^^^ NotEqSymbol |
      ("=ge=" | ">=") ^^^ GtEqSymbol |
      ("=gt=" | ">") ^^^ GtSymbol |
      ("=le=" | "<=") ^^^ LtEqSymbol |
      ("=lt=" | "<") ^^^ LtSymbol |
      "=in=" ^^^ InSymbol |
      "=out=" ^^^ OutSymbol |
      "=like=" ^^^ LikeSymbol |
      "=ilike=" ^^^ ILikeSymbol |
      "=isnull=" ^^^ IsNullSymbol

  private def arguments: Parser[RsqlValueSymbol] = ("(" ~> rep1sep(value, ",") <~ ")") ^^ ListValuesExpression | value

  private def value: Parser[RsqlValueSymbol] = quoted | unquoted

  private def quoted: Parser[RsqlValueSymbol] = ("""'([^'\\]|\\.)*'""".r | "\"([^\"\\\\]|\\\\.)*\"".r) ^^ { text =>
    EscConstExpression(text.substring(1, text.length - 1).replaceAll("""\\(.)""", "$1"))
  }

  private def unquoted: Parser[RsqlValueSymbol] = """[^\s=!<>();,'"]+""".r ^^ {
    case "true" => BooleanExpression(true)
    case "false" => BooleanExpression(false)
    case text => ConstExpression(text)
  }
}
