/*
 * Renders a nested collection expression as text: inner items joined by sepInLine, rows by
 * sepLine, so [[1,2],[3]] with "," and ";" gives "1,2;3".
 */
package com.daldatix.server.rules.library

import scala.collection.GenTraversable
import com.daldatix.ruleengine.expressions._

case class Collection2DPrinter[A](collection: Expression[GenTraversable[GenTraversable[A]]], sepLine: String, sepInLine: String) extends Expression[String] {
  override def eval(time: Long): String = {
    collection eval(time) map { _ mkString(sepInLine) } mkString(sepLine)
  }

  override def args: Set[Expression[_]] = Set(collection)
}
