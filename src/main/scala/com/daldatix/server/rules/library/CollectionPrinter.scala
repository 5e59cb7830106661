/*
 * Renders a collection expression as one string, trimming each element's toString and joining with
 * sep, so [" a","b "] with "," gives "a,b".
 */
package com.daldatix.server.rules.library

import scala.collection.GenTraversable
import com.daldatix.ruleengine.expressions._

case class CollectionPrinter[A](collection: Expression[GenTraversable[A]], sep: String) extends Expression[String] {
  override def eval(time: Long): String = {
    collection eval(time) map { _.toString.trim } mkString(sep)
  }

  override def args: Set[Expression[_]] = Set(collection)
}
