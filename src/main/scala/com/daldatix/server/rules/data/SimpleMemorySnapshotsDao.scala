/*
 * Keeps device snapshots in memory, keyed by tag maps, and answers tag and snapshot queries over
 * them. A snapshot enters through add, which rejects it unless its tags are new, its values and
 * relative times are consistent and its value kind matches an earlier snapshot of the same name;
 * it then shifts its times by the given instant before storing it. Tag queries go through the tags
 * DAO over the same store. Snapshot queries filter stored entries by name and then check the value
 * kind the caller asks for.
 */
package com.daldatix.server.rules.data

import com.daldatix.apidata.metrics.GlobalTags
import com.daldatix.server.common.data.{Snapshot, SnapshotsDao, TagsStoreFailure, TimedSnapshotValue}
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.daldatix.server.rules.data.SimpleMemorySnapshotsDao.NamedSnapshot
import com.daldatix.utils.common.EitherHelper

import scala.reflect.ClassTag
import scala.reflect.runtime.universe._

/**
 * Snapshot writes and tag queries use the one store passed here, so tags of added snapshots are
 * visible to selectTags.
 */
class SimpleMemorySnapshotsDao(store: SimpleMemoryTagsStore[NamedSnapshot[_]], tagsDao: SimpleMemoryTagsStoreDao)
  extends SnapshotsDao {

  /**
   * Builds the tags DAO over the same store, keeping the two views in step.
   */
  private def this(store: SimpleMemoryTagsStore[NamedSnapshot[_]]) = this(store, new SimpleMemoryTagsStoreDao(store))

  /**
   * Starts with an empty store of its own.
   */
  def this() = this(new SimpleMemoryTagsStore[NamedSnapshot[_]])

  /**
    * Removes all entries.
    */
  def clear(): Unit = store.clear()

  /**
   * Times in the snapshot are offsets, zero or negative, from time. For example, with time 1000, a
   * most-recent value with timestamp 0 and first-seen -50 is stored as 1000 and 950. Throws
   * IllegalArgumentException, storing nothing, if any check fails.
   */
  @throws[IllegalArgumentException]
  def add(deviceId: String,
          name: String,
          tags: Map[String, String],
          time: Long,
          snapshot: Snapshot[_]): Unit = {
    // Validation reads the unshifted offsets, so it must run before shift.
    validateSnapshot(deviceId, name, tags, snapshot)

    val shiftedSnapshot = shift(snapshot, time)
    store.put(fullTags(deviceId, name, tags), NamedSnapshot(name, shiftedSnapshot))
  }

  override def selectTags(keys: Set[String],
                          condition: TagsStoreCondition,
                          optionalKeys: Set[String]): Either[TagsStoreFailure, Set[Map[String, String]]] = {
    tagsDao.selectTags(keys, condition, optionalKeys)
  }

  /**
   * Only snapshots whose stored name equals name are returned. Each one is checked against A, and
   * the per-snapshot results are combined into one Either by EitherHelper.reduce.
   */
  override def selectSnapshots[A: TypeTag](name: String,
                                           condition: TagsStoreCondition): Either[TagsStoreFailure, Set[Snapshot[A]]] = {
    val snapshots = selectUntypedSnapshots(name, condition)

    EitherHelper.reduce(snapshots.map(toTypedSnapshot[A]))
  }

  /**
   * The device id and metric name are added last, so they override tags entries with the same
   * keys. This map is both the storage key and the duplicate check key.
   */
  private def fullTags(deviceId: String, name: String, tags: Map[String, String]): Map[String, String] =
    tags + (GlobalTags.DeviceId -> deviceId) + (GlobalTags.MetricNameTag -> name)

  /**
   * Reads every entry matching condition and keeps those whose NamedSnapshot name equals name; the
   * entry's tags are not consulted here.
   */
  private def selectUntypedSnapshots(name: String, condition: TagsStoreCondition): Set[Snapshot[_]] = {
    store.get(Set.empty, condition)
      .collect {
        case TaggedEntry(_, NamedSnapshot(n, snapshot)) if name == n => snapshot
      }
  }

  /**
   * Adds millis to the timestamp and first-seen of each present value, leaving the values
   * themselves unchanged.
   */
  private def shift[A](snapshot: Snapshot[A], millis: Long): Snapshot[A] = {
    def shiftValue(value: TimedSnapshotValue[A]): TimedSnapshotValue[A] = {
      value.copy(
        timestamp = value.timestamp + millis,
        firstSeen = value.firstSeen + millis
      )
    }

    snapshot.copy(
      mostRecent = shiftValue(snapshot.mostRecent),
      middle = snapshot.middle.map(shiftValue),
      oldest = snapshot.oldest.map(shiftValue)
    )
  }

  /**
   * Only the most-recent value is inspected: a Map counts as single dimension and a Seq as multi
   * dimension, and the snapshot is then cast unchecked. Any other requested type yields a failure.
   */
  private def toTypedSnapshot[A: TypeTag](snapshot: Snapshot[_]): Either[TagsStoreFailure, Snapshot[A]] = {
    val api = typeOf[A]
    if (api =:= typeOf[Snapshot.SingleDimension]) {

      snapshot.mostRecent.value match {
        case _: Map[_, _] => Right(snapshot.asInstanceOf[Snapshot[A]])
        case something    => Left(TagsStoreFailure(s"Snapshot is not a single dimension but: $something"))
      }

    } else if (api =:= typeOf[Snapshot.MultiDimension]) {

      snapshot.mostRecent.value match {
        case _: Seq[_] => Right(snapshot.asInstanceOf[Snapshot[A]])
        case something => Left(TagsStoreFailure(s"Snapshot is not a multi dimension but: $something"))
      }

    } else {
      Left(TagsStoreFailure(s"Invalid snapshot type requested: $api"))
    }
  }

  @throws[IllegalArgumentException]
  private def validateSnapshot(deviceId: String,
                               name: String,
                               tags: Map[String, String],
                               snapshot: Snapshot[_]): Unit = {
    // The same device, name and tags are refused rather than overwritten.
    if (store.contains(fullTags(deviceId, name, tags))) {
      throw new IllegalArgumentException(s"Snapshot exists already. Device ID: $deviceId, Name: $name, tags: $tags")
    }

    // Checks run in this order, so the first broken rule decides the message.
    validateSnapshotValues(deviceId, name, tags, snapshot)
    validateSnapshotTimes(deviceId, name, tags, snapshot)
    validateSnapshotType(deviceId, name, tags, snapshot)
  }

  @throws[IllegalArgumentException]
  private def validateSnapshotTimes(deviceId: String, name: String, tags: Map[String, String], snapshot: Snapshot[_]): Unit = {
    def validate(valueName: String, timedValue: TimedSnapshotValue[_]): Unit = {
      // Offsets must not be after the add instant; zero is allowed.
      if (timedValue.timestamp > 0) {
        throw new IllegalArgumentException(s"Timestamp of $valueName value is positive. Device ID: $deviceId, Name: $name, tags: $tags")
      }

      if (timedValue.firstSeen > 0) {
        throw new IllegalArgumentException(s"First-seen of $valueName value is positive. Device ID: $deviceId, Name: $name, tags: $tags")
      }

      // A value must be first seen no later than its own timestamp.
      if (timedValue.firstSeen > timedValue.timestamp) {
        throw new IllegalArgumentException(s"First-seen of $valueName value is greater than its timestamp." +
          s" Device ID: $deviceId, Name: $name, tags: $tags")
      }
    }

    validate("most-recent", snapshot.mostRecent)
    snapshot.middle.foreach(validate("middle", _))
    snapshot.oldest.foreach(validate("oldest", _))

    // Values must not overlap in time: the middle's timestamp must be strictly before the
    // most-recent's first-seen, and the oldest's before the middle's. A most-recent first-seen of
    // -50 allows a middle timestamp of -51 but not -50.
    for {
      middle <- snapshot.middle
    } {
      // There is a middle value

      if (middle.timestamp >= snapshot.mostRecent.firstSeen) {
        throw new IllegalArgumentException(s"Middle timestamp is greater than or equal to most-recent's timestamp." +
          s" Device ID: $deviceId, Name: $name, tags: $tags")
      }

      for {
        oldest <- snapshot.oldest
      } {
        // There is an oldest value

        if (oldest.timestamp >= middle.firstSeen) {
          throw new IllegalArgumentException(s"Oldest timestamp is greater than or equal to middle's timestamp." +
            s" Device ID: $deviceId, Name: $name, tags: $tags")
        }
      }
    }
  }

  @throws[IllegalArgumentException]
  private def validateSnapshotValues(deviceId: String, name: String, tags: Map[String, String], snapshot: Snapshot[_]): Unit = {
    // An oldest value is accepted only together with a middle value.
    if (snapshot.middle.isEmpty && snapshot.oldest.nonEmpty) {
      throw new IllegalArgumentException(s"Snapshot cannot have an oldest value with a middle value." +
        s" Device ID: $deviceId, Name: $name, tags: $tags")
    }

    // A middle value, when present, must not equal the most-recent value.
    if (snapshot.middle.map(_.value == snapshot.mostRecent.value).getOrElse(false)) {
      throw new IllegalArgumentException(s"Snapshot middle value must differ from the most-recent one." +
        s" Device ID: $deviceId, Name: $name, tags: $tags")
    }

    // The nonEmpty guard keeps two absent values from comparing equal; a middle with no oldest
    // compares Some to None and passes.
    if (snapshot.middle.nonEmpty && snapshot.middle.map(_.value) == snapshot.oldest.map(_.value)) {
      throw new IllegalArgumentException(s"Snapshot middle value must differ from the oldest one." +
        s" Device ID: $deviceId, Name: $name, tags: $tags")
    }
  }

  @throws[IllegalArgumentException]
  private def validateSnapshotType(deviceId: String, name: String, tags: Map[String, String], snapshot: Snapshot[_]): Unit = {
    // T is the runtime class of the most-recent value, Map or Seq; the checks compare classes
    // only, not element types.
    def validate[T: ClassTag](): Unit = {

      def validateExisting(): Unit = {
        for {
          // Only the first stored snapshot with the same name, from anywhere in the store, is
          // compared; with none stored, either kind passes.
          existing <- selectUntypedSnapshots(name, True).headOption
        } {
          val ct = implicitly[ClassTag[T]]
          if (ct.unapply(existing.mostRecent.value).isEmpty) {
            throw new IllegalArgumentException(s"Snapshot doesn't have the same type as existing snapshots with the same name." +
              s" Device ID: $deviceId, Name: $name, tags: $tags. Type: ${ct.runtimeClass}")
          }
        }
      }

      // Middle and oldest values, when present, must have the most-recent value's class.
      def validateValues(): Unit = {
        val ct = implicitly[ClassTag[T]]

        def validate(valueName: String, optionalValue: Option[TimedSnapshotValue[_]]): Unit = {
          for {
            value <- optionalValue
          } {
            if (ct.unapply(value.value).isEmpty) {
              throw new IllegalArgumentException(s"Snapshot $valueName value is not the same as the most-recent." +
                s" Device ID: $deviceId, Name: $name, tags: $tags. Type: ${ct.runtimeClass}")
            }
          }
        }

        validate("middle", snapshot.middle)
        validate("oldest", snapshot.oldest)
      }

      validateExisting()
      validateValues()
    }

    // Only Map and Seq values are accepted, the two kinds toTypedSnapshot can return.
    snapshot.mostRecent.value match {
      case _: Map[_, _] => validate[Map[_, _]]()
      case _: Seq[_]    => validate[Seq[_]]()
      case unknown      =>
        throw new IllegalArgumentException(s"Snapshot is of unknown type. Device ID: $deviceId, Name: $name, tags: $tags." +
          s" Most-recent: $unknown")
    }
  }
}

object SimpleMemorySnapshotsDao {
  /**
   * Keeps the metric name beside the snapshot so selections can filter by name without reading
   * tags.
   */
  private case class NamedSnapshot[A](name: String, snapshot: Snapshot[A])
}
