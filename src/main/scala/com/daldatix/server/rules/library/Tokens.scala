/*
 * Keyword and operator tokens of the condition language: boolean connectives, quantifiers, string,
 * set and emptiness tests, comparisons and the three metric kinds. Each one is a case object with
 * no fields. So every use is the same instance, equality is by identity, and pattern matches can
 * name them directly.
 */
package com.daldatix.server.rules.library

/**
 * A lexical token of the condition language.
 */
trait Token

case object AND extends Token

case object OR extends Token

case object NOT extends Token

case object IN extends Token

case object ANY extends Token

case object ALL extends Token

case object AT_LEAST_K extends Token

case object PERCENT extends Token

case object CONTAINS extends Token

case object MATCHES_REGEX extends Token

case object STARTS_WITH extends Token

case object ENDS_WITH extends Token

case object CONFIG extends Token

case object EQUAL_AS_SETS extends Token

case object AT_KEY extends Token

case object GREATER_THAN extends Token

case object GREATER_THAN_OR_EQUALS_TO extends Token

case object STR_METRIC extends Token

case object OBJ_ARRAY_METRIC extends Token

case object DOUBLE_METRIC extends Token

case object IS_EMPTY extends Token
