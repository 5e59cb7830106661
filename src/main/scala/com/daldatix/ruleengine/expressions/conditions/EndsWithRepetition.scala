package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.expressions.Expression

/**
* Condition that checks if the last N values of the given collection all equal the given element.
*
* This is equivalent to checking the collection contains active values for at
* least N data points and that the last N data points have the given value
*/
case class EndsWithRepetition[A](collection: Expression[Seq[Option[A]]], element: Expression[A], minRepetitions: Int) extends Condition {

	override def eval(time: Long): Option[Boolean] = {
		// Missing points are not skipped here, so any None among the last N gives None. For
		// example, Some(5), None, Some(5) with N=2 takes [None, Some(5)] and gives None, not
		// false.
		val lastNElements = collection.eval(time).takeRight(minRepetitions)
		// The element is read at the same time as the collection.
		val e = element.eval(time)
		
		// if lastN contains missing values, return not-enough-data
		if (lastNElements.contains(None) || lastNElements.size != minRepetitions) {
			None
		} else {
			// if all elements in lastN are equal to the given element return true, otherwise false
			if (lastNElements.forall(_.contains(e))) Some(true) else Some(false)
		}
	}

	override def args = Set(collection, element)
}
