package com.daldatix.utils.common

import scala.collection.TraversableLike
import scala.collection.generic.CanBuildFrom

object EitherHelper {
  /**
   * Returns the first `Left`, or a `Right` of all the right values.
   * If `eithers` is empty, `emptyResult` is returned when given.
   */
  def reduce[L, R, Repr, That](eithers: TraversableLike[Either[L, R], Repr], emptyResult: Option[Either[L, That]] = None)(implicit bf: CanBuildFrom[Repr, R, That]): Either[L, That] = {
    if (eithers.isEmpty) {
      emptyResult match {
        case Some(either) => either
        // Empty input with no emptyResult gives a Right of an empty collection of the same kind.
        case None => Right(bf(eithers.repr).result())
      }
    } else {
      // Only the first Left is kept and later ones are dropped.
      eithers.collectFirst { case Left(l) => Left(l) }.getOrElse({
        Right(eithers.flatMap(_.right.toOption))
      })
    }
  }
}
