/*
 * Builds the response headers for a paged listing: a total-count header plus, unless the result
 * fits on one page, a Link header. Its first, prev, next and last entries copy the request URI's
 * query and set its page and per_page parameters from the PageResult.
 */
package com.daldatix.utils.common.rest

import java.security.MessageDigest

import akka.http.scaladsl.model.Uri.Query
import akka.http.scaladsl.model.headers.{Link, LinkParams, LinkValue}
import akka.http.scaladsl.model.{HttpHeader, Uri}

trait Pagination extends CustomHeaders {

  /**
   * Being a def, each use gets a new MessageDigest, whose internal state is then not shared
   * between calls.
   */
  private def md = MessageDigest.getInstance("MD5")

  def paginationHeaders(uri: Uri, pagesResult: PageResult[_]): List[HttpHeader] = {
    `X-Total-Count`(pagesResult.total) :: createLinkHeader(uri, pagesResult).toList
  }

  /**
   * The first and prev entries are omitted on page one; next and last appear only while hasMore
   * holds.
   */
  private def createLinkHeader(uri: Uri, pagesResult: PageResult[_]): Option[HttpHeader] = {
    val first: Option[LinkValue] = if (pagesResult.isFirst) {
      Option.empty
    }
    else {
      // Adding to the query map replaces any existing page or per_page value and keeps the other
      // parameters.
      Some(LinkValue(uri.withQuery(Query(uri.query().toMap +
        (Pagination.PAGE_PARAMETER_NAME -> 1.toString) + (Pagination.PER_PAGE_PARAMETER_NAME -> pagesResult.pageSize.toString()))), LinkParams.first))
    }

    val prev: Option[LinkValue] = if (pagesResult.isFirst) {
      Option.empty
    }
    else {
      Some(LinkValue(uri.withQuery(Query(uri.query().toMap +
        (Pagination.PAGE_PARAMETER_NAME -> (pagesResult.pageNumber -1 ).toString) + (Pagination.PER_PAGE_PARAMETER_NAME -> pagesResult.pageSize.toString()))), LinkParams.prev))
    }

    val next: Option[LinkValue] = if (pagesResult.hasMore) {
      Some(LinkValue(uri.withQuery(Query(uri.query().toMap +
        (Pagination.PAGE_PARAMETER_NAME -> (pagesResult.pageNumber + 1 ).toString) + (Pagination.PER_PAGE_PARAMETER_NAME -> pagesResult.pageSize.toString()))), LinkParams.next))
    }
    else {
      Option.empty
    }

    val last: Option[LinkValue] = if (pagesResult.hasMore) {
      Some(LinkValue(uri.withQuery(Query(uri.query().toMap +
        (Pagination.PAGE_PARAMETER_NAME -> pagesResult.lastPageNumber.toString) + (Pagination.PER_PAGE_PARAMETER_NAME -> pagesResult.pageSize.toString()))), LinkParams.last))
    }
    else {
      Option.empty
    }

    // A single page yields no Link header, so paginationHeaders then returns only the count
    // header.
    if (pagesResult.isSinglePage) {
      Option.empty
    } else {
      Option(Link(Seq(first, prev, next, last).flatten: _*))
    }
  }

  /**
   * Encodes each digest byte as two lowercase hex digits; the string is converted to bytes with
   * the platform default charset.
   */
  def md5Hex(str: String): String = md.digest(str.getBytes).map("%02x".format(_)).mkString
}

object Pagination {
  val PAGE_PARAMETER_NAME = "page"
  val PER_PAGE_PARAMETER_NAME = "per_page"
}
