/*
 * Singleton token kinds for brackets, braces, punctuation and comparison operators; each is a case
 * object, so code can pattern-match on them.
 */
package com.daldatix.server.rules.library

case object RIGHT_BRACKET extends Token

case object LEFT_BRACE extends Token

case object RIGHT_BRACE extends Token

case object COMMA extends Token

case object DOLLAR extends Token

case object COLON extends Token

case object FAT_ARROW extends Token

case object EQUALS extends Token

case object NOT_EQUALS extends Token

case object LESS_THAN extends Token

/**
 * One combined token, a separate case from both LESS_THAN and EQUALS.
 */
case object LESS_THAN_OR_EQUALS_TO extends Token
