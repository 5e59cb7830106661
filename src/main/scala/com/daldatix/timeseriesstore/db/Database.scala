/*
 * Declares the query surface of a tag-indexed series store, through which callers look up the
 * latest or context-evaluated data points by tag condition and collect distinct tag-value
 * combinations.
 */
package com.daldatix.timeseriesstore.db

import com.daldatix.server.common.data.conditions.TagsStoreCondition
import com.daldatix.timeseriesstore.index.TagIndex
import com.daldatix.timeseriesstore.model._

trait Database[A] {
	def index: TagIndex[_ <: TaggedItem]

	def findLast(condition: TagsStoreCondition): Seq[DataPoints[A]]

	def find(context: EvalContext, condition: TagsStoreCondition): Seq[DataPoints[A]]

	def fetchTagsDistinctValues(tagKeys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Set[Map[String, String]]
}
