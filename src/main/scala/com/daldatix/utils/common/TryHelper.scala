/*
 * Turns collections of Try values into a single Try: the result is the first Failure met in
 * iteration order, or else a Success of all the unwrapped values.
 */
package com.daldatix.utils.common

import scala.collection.TraversableLike
import scala.collection.generic.CanBuildFrom
import scala.util.{Failure, Success, Try}

object TryHelper {

	implicit class TraversableOfAttemptsHelper[A, Repr, That](attempts: TraversableLike[Try[A],Repr])(implicit bf: CanBuildFrom[Repr, A, That]) {
		def flattenAttempts: Try[That] = attempts.collectFirst { case x @ Failure(e) => Failure(e) }
			.getOrElse(Success(attempts.flatMap(_.toOption)))
	}

	implicit class MapOfAttemptsHelper[K,V](attempts: Map[Try[K],Try[V]]) {
		/**
		 * A failed key or a failed value fails the whole map, so Map(Success(1) -> Failure(e))
		 * gives Failure(e).
		 */
		def flattenAttempts: Try[Map[K,V]] = attempts.collectFirst {
			case x @ (Failure(e),_) => Failure(e)
			case x @ (_,Failure(e)) => Failure(e)
		}.getOrElse(Success(attempts.collect { case (Success(key), Success(value)) => (key, value) }))
	}

}
