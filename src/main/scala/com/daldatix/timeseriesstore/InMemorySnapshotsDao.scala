package com.daldatix.timeseriesstore

import com.daldatix.apidata.metrics.Metric.MetricNameTag
import com.daldatix.server.common.data._
import com.daldatix.server.common.data.conditions.{Equals, TagsStoreCondition}
import com.daldatix.utils.common.instrument.Instrumentation
import com.daldatix.utils.common.EitherHelper._
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.reflect.runtime.universe.TypeTag

/**
  * Dao for dealing with snapshots.
  */
class InMemorySnapshotsDao(store: MemoryRunTimeMetricStoreService,
                           jsonConverter: MetricToSnapshotConverter = new MetricToSnapshotConverter(),
                           override val metricMeasurer: MetricMeasurer) extends SnapshotsDao with Instrumentation {

  /**
    * Fetches all available tags for a given list of entity tags for a specific device and metric name.
    *
    * @param keys The tag keys to look for.
    * @param condition Additional tags that must exist for the selected tag values.
    * @return Full sets of tag values (all `keys` will exist in each and every returned `Map`).
    */
  override def selectTags(keys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Either[TagsStoreFailure, Set[Map[String, String]]] = {
    // Marked with the number of distinct tag sets returned by this call.
    measure("selectTags", {
      val tags = store.fetchTagsDistinctValues(keys, condition, optionalKeys)

      val tagsThroughput = metricMeasurer.getMeter("com.daldatix.server.timeseriesstore.InMemorySnapshotsDao.tags_throughput")
      tagsThroughput.mark(tags.size)

      Right(tags)
    })
  }

  /**
    * Selects a snapshot of the most updated metric values.
    *
    * @param name The name of the metric to select.
    * @param condition The query condition for selecting the metric information.
    * @tparam A The type of the metric expected in the JSON.
    * @return The snapshot data (wrapped in the relevant Either monad).
    */
  override def selectSnapshots[A: TypeTag](name: String, condition: TagsStoreCondition): Either[TagsStoreFailure, Set[Snapshot[A]]] = {
    measure("selectSnapshots", {

      // Narrows the caller's condition to entries of this metric name only.
      val fullCondition = condition &* Equals(MetricNameTag, name)

      // The full Long range applies no time filter, so every stored entry matching the condition
      // is returned.
      val entriesWithJsons = store.find(fullCondition, Long.MinValue, Long.MaxValue, Set.empty)

      // Entries whose newest point is empty convert to None, and flatten drops them.
      val eitherSnapshotOrFailure = reduce(entriesWithJsons map jsonConverter.toSnapshot[A]).right.map(x => x.flatten.toSet)

      val tagsThroughput = metricMeasurer.getMeter("com.daldatix.server.timeseriesstore.InMemorySnapshotsDao.select_snapshots_throughput")
      // On failure the meter is still marked, with zero.
      tagsThroughput.mark(eitherSnapshotOrFailure.right.getOrElse(Set()).size)

      eitherSnapshotOrFailure
    })
  }
}
