package com.daldatix.utils.common

import java.util.concurrent.atomic.AtomicInteger

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success}

/**
 * Extensions to <code>scala.concurrent.Future</code> API
 */
object FutureHelper {

  /**
   * Returns the first successfully completed future, or the last failed one.
   *
   * @return the future which contains the first successfully completed `A` value,
   *         or the last failed one if all of the futures fail.
   */
  def firstSucceededOf[A](futures: TraversableOnce[Future[A]])(implicit executor: ExecutionContext): Future[A] = {
    val futureList = futures.toList
    val promise = Promise[A]()
    // Only the failure that brings this to zero fails the promise, so any success wins. With no
    // futures nothing completes it, and the result never finishes.
    val failureCount = new AtomicInteger(futureList.size)

    futureList.foreach { _ onComplete {
      // Several futures may succeed; trySuccess keeps the first and ignores the rest.
      case Success(v) => promise.trySuccess(v)
      case Failure(e) => if (failureCount.decrementAndGet == 0) promise.tryFailure(e)
    }}

    promise.future
  }
}
