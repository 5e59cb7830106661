/*
 * Fetches entries through the subclass's getTimeSeriesEntries and, when configured to or when the
 * caller asks for dense results, runs them through a TimeSeriesDataNormalizer built from the
 * configured fill ratio; fetch failures pass back unchanged.
 */
package com.daldatix.timeseriesstore

import com.daldatix.server.common.data.{TagsStoreFailure, TimeSeriesDao}
import com.daldatix.server.common.data.conditions._
import com.daldatix.server.common.data.TaggedTimeSeries
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import scala.reflect.runtime.universe._
import com.daldatix.utils.common.boot.config.ConfigLoader._

abstract class BaseTimeSeriesDao(config: TypesafeConfiguration) extends TimeSeriesDao {
	val fillRatio = config.get[Double]("time-series.data-fill-ratio")
	val normalizeEnabled = config.get[Boolean]("time-series.normalize-all-time-series-calls")
	/**
	 * Built once per DAO, so the fill ratio it uses cannot change after construction.
	 */
	val normalizer = new TimeSeriesDataNormalizer(fillRatio)
	
	/**
	 * Subclasses supply the raw fetch; its result reaches callers only through
	 * selectTimeSeriesEntries.
	 */
	protected def getTimeSeriesEntries[A: TypeTag](name: String, condition: TagsStoreCondition, from: Long, to: Long): Either[TagsStoreFailure, Set[TaggedTimeSeries[A]]]
	
	override def selectTimeSeriesEntries[A: TypeTag](name: String, condition: TagsStoreCondition, from: Long, to: Long, denseOnly: Boolean = true): Either[TagsStoreFailure, Set[TaggedTimeSeries[A]]] = {
		getTimeSeriesEntries[A](name, condition, from, to) match {
			// Erasure means this pattern checks only Set, so the element type is restored by the
			// casts below.
			case Right(entries: Set[_]) => {
				// Normalization runs when enabled globally or when dense results are requested
				val normalizedResult = if (normalizeEnabled || denseOnly) {
						normalizer.normalizeDataAccordingToStep(entries.asInstanceOf[Set[TaggedTimeSeries[A]]], denseOnly)
					} else {
						entries.asInstanceOf[Set[TaggedTimeSeries[A]]]
					}
				Right(normalizedResult)
			}
			case Left(failure) => Left(failure)
		}
	}
}
