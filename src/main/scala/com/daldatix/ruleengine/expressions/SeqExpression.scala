/*
 * Marker type for expressions whose evaluated value is a sequence of elements.
 */
package com.daldatix.ruleengine.expressions

trait SeqExpression[A] extends Expression[Seq[A]]
