/*
 * Implicit extensions that turn an Option into a Try and collapse a collection of Try values into
 * one Try of the same collection shape.
 */
package com.daldatix.utils.common

import scala.collection.TraversableLike
import scala.collection.generic.CanBuildFrom
import scala.util.{Failure, Success, Try}

/**
 * Contains implicit extension methods used to make common scala operations easier and simpler to read
 */
object DaldatixImplicits {
  implicit class OptionImplicits[A](option: Option[A]) {
    /**
     * Some(a) becomes Success(a), while None becomes Failure(throwable).
     */
    def toTry(throwable: Throwable): Try[A] = {
      option.map(Success.apply).getOrElse(Failure(throwable))
    }
  }

  implicit class TryTraversableImplicits[A, Repr, That](tries: TraversableLike[Try[A], Repr])(implicit bf: CanBuildFrom[Repr, A, That]) {
    def flattenTries(emptyResult: Option[Try[That]] = None): Try[That] = {
      emptyResult match {
        case Some(result) if tries.isEmpty => result
        case _ =>
          Try {
            // The first Failure met rethrows from get, which Try captures, so that Failure is the
            // result.
            tries.map(_.get)
          }
      }
    }
  }

}
