/*
 * Describes one page of a result set by its zero-based offset and page size, and derives the page
 * number, whether more pages follow and the last page number.
 */
package com.daldatix.utils.common.rest

case class PageRequest(pageSize: Int, pageNumber: Int)

case class PageResult[T](pageSize: Int, offset: Int, total: Int, values: Seq[T]) {
  /**
   * The offset is zero-based, so pageSize 10 and offset 20 give 20/10+1 = 3.
   */
  def pageNumber: Int = offset / pageSize + 1

  def isSinglePage: Boolean = {
    pageNumber == 1 && !hasMore
  }

  def isFirst: Boolean = {
    pageNumber == 1
  }

  /**
   * With offset 20, pageSize 10 and total 35, 30 < 35, so a further page exists.
   */
  def hasMore: Boolean = {
    offset + pageSize < total
  }

  def nextPage: Option[PageRequest] = {
    if (hasMore) Some(PageRequest(pageSize, pageNumber + 1)) else Option.empty
  }

  /**
   * Rounds up a partial final page, so total 35 and pageSize 10 give 4.
   */
  def lastPageNumber: Int = {
    math.ceil(total.asInstanceOf[Double] / pageSize.asInstanceOf[Double]).asInstanceOf[Int]
  }

  /**
    * Checksum derived from the case class hash code.
    */
  def checksum(): String = this.hashCode().toString
}
