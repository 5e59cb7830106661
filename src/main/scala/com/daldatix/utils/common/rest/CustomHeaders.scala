package com.daldatix.utils.common.rest

import akka.http.scaladsl.model.headers.{ModeledCustomHeader, ModeledCustomHeaderCompanion}

import scala.util.Try

/*
 * This file is where a list of custom headers that the api supports, can be found
 */
trait CustomHeaders {

  /**
   * This header will be used for pagination.
   * The server code adds the header to the response, and the client can use to see how many pages there are in total.
   */
  final class `X-Total-Count`(val totalCount: Int) extends ModeledCustomHeader[`X-Total-Count`] {
    /**
     * Response-only: the header is not rendered when attached to a request.
     */
    override def renderInRequests(): Boolean = false

    override def renderInResponses(): Boolean = true

    override val companion: `X-Total-Count`.type = `X-Total-Count`

    override def value(): String = totalCount.toString

    /**
     * Headers are equal when their counts match, and hashCode below uses the same field, so equal
     * headers hash alike.
     */
    override def equals(obj: scala.Any): Boolean = obj match {
      case o: `X-Total-Count` => o.totalCount == this.totalCount
      case _ => false
    }

    override def hashCode(): Int = {
      this.totalCount.hashCode()
    }
  }

  object `X-Total-Count` extends ModeledCustomHeaderCompanion[`X-Total-Count`] {
    def apply(count: Int) = new `X-Total-Count`(count)

    override val name: String = "X-Total-Count"

    /**
     * A value that is not a decimal Int, or is outside Int range, gives a Failure instead of
     * throwing.
     */
    override def parse(value: String): Try[`X-Total-Count`] = Try(new `X-Total-Count`(value.toInt))
  }

}

object CustomHeaders extends CustomHeaders
