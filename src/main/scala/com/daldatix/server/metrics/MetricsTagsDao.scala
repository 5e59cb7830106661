/*
 * Declares two-way lookups between numeric tag keys and string values, plus get-or-insert. Each
 * uses AutoSession when no session is implicitly in scope.
 */
package com.daldatix.server.metrics

import scalikejdbc._

trait MetricsTagsDao  {
	def getValueByKey(key: Long)(implicit session: DBSession = AutoSession): Option[String]
	def getKeyByValue(value: String)(implicit session: DBSession = AutoSession): Option[Long]
	def getOrInsert(value: String)(implicit session: DBSession = AutoSession): Long
}
