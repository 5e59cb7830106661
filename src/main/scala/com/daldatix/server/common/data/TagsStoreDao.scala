package com.daldatix.server.common.data

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.common.data.conditions.TagsStoreCondition

import scala.reflect.runtime.universe.TypeTag

/**
 * Represents a Dao for querying tagged entities in the tags store.
 */
trait TagsStoreDao {

	/**
	 * Returns a set of entities based on the passed conditions from a single bucket in the data store.
	 *
	 * @param keys         A set of strings representing the tag values that are required to be returned.
	 * @param condition    An object representing the conditions that must be met to return an entity.
	 * @param optionalKeys A set of strings representing the tag values to be returned if they exist.
	 * @return Either a [[TagsStoreFailure]] object if the operation failed or a set containing the retrieved entities.
	 */
	def selectTags(keys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Either[TagsStoreFailure, Set[Map[String, String]]]
}

/**
 * Adds time-window queries on top of tag selection. Failures come back as a Left rather than being
 * thrown, even though TagsStoreFailure is a Throwable.
 */
trait TimeSeriesDao extends TagsStoreDao {

	/**
	 * Returns a set of time series entries from a single bucket in the data store.
	 *
	 * @param name      The name of the bucket we want to query.
	 * @param condition An object representing the conditions that must be met to return an entry.
	 * @param from      A UTC timestamp representing the beginning of the time range to query.
	 * @param to        A UTC timestamp representing the end of the time range to query.
	 *                  The time window queried is [from, to), including `from` but excluding `to`.
	 * @param denseOnly A boolean value indicating if we want to return only "dense" series.
	 * @tparam A The type of values in the time series in the bucket.
	 * @return Either a [[TagsStoreFailure]] object if the operation failed or a set [[TaggedTimeSeries]] objects.
	 */
	def selectTimeSeriesEntries[A: TypeTag](name: String, condition: TagsStoreCondition, from: Long, to: Long, denseOnly: Boolean): Either[TagsStoreFailure, Set[TaggedTimeSeries[A]]]

	/**
	 * The span of history the store keeps. Nothing in this trait clamps the from and to arguments
	 * against it.
	 */
	def historyCapacity: TimeSpan
}

/**
 * Unlike time series, snapshot queries take no time range. Each returned Snapshot carries at most
 * three timed values: mostRecent, plus optional middle and oldest.
 */
trait SnapshotsDao extends TagsStoreDao {

	/**
	 * Returns a set of snapshots from a single bucket in the data store.
	 *
	 * @param name      The name of the bucket we want to query.
	 * @param condition An object representing the conditions that must be met to return an entry.
	 * @tparam A The type of values in the snapshots in the bucket.
	 * @return Either a [[TagsStoreFailure]] object if the operation failed or a set of [[Snapshot]] objects.
	 */
	def selectSnapshots[A: TypeTag](name: String, condition: TagsStoreCondition): Either[TagsStoreFailure, Set[Snapshot[A]]]
}

/**
 * Represents a failed operation on the tags store.
 *
 * @param message The failure message.
 * @param cause   An optional [[Throwable]] object representing the cause of the exception.
 */
case class TagsStoreFailure(message: String, cause: Option[Throwable] = None) extends Throwable(message, cause.orNull)
