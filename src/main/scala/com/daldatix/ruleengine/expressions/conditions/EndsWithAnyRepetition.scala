package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.Expression

/**
* Condition that checks if the last N values of the given collection are the same.
*
* This is equivalent to checking the collection contains active values for at
* least N data points and that the last N data points have the same value
*/
case class EndsWithAnyRepetition[A](collection: Expression[Seq[Option[A]]], minRepetitions: Int) extends Condition {

	/**
	 * Missing points are dropped before the last N are taken, so repeats separated by gaps still
	 * count. For example, Some(3), None, Some(3) with N=2 gives Some(true).
	 */
	override def eval(time: Long): Option[Boolean] = {
		// remove all non defined values
		val lastNElements = collection.eval(time).filter(_.isDefined).takeRight(minRepetitions)
		
		// if size is less than minRepetitions, not enough data
		if (lastNElements.size != minRepetitions) {
			None
		} else {
			// check that distinct size is 1, i.e. all elements are equal
			if (lastNElements.distinct.size == 1) Some(true) else Some(false)
		}
	}
	
	override def args = Set(collection)
}
