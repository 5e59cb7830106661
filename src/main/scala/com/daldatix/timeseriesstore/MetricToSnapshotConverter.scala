/*
 * Turns a metric's stored JSON data points into a typed snapshot of its latest values. The public
 * toSnapshot picks a parser from the requested type A (SingleDimension or MultiDimension), then
 * the private overload parses the first three points as most recent, middle and oldest. Each point
 * is first unwrapped into an extended record that carries timestamp and firstSeen, and its payload
 * must be an object of string fields or an array of such objects. Parse failures become a Left
 * TagsStoreFailure, while a missing first point gives Right(None).
 */
package com.daldatix.timeseriesstore

import com.daldatix.server.common.data.Snapshot._
import com.daldatix.server.common.data._
import com.daldatix.timeseriesstore.TimedRunTimeMetricConverter.ExtendedRunTimeMetric
import com.daldatix.timeseriesstore.db.DataPoints
import com.daldatix.utils.common.EitherHelper._
import org.json4s.JsonAST.{JArray, JObject, JString, JValue}

import scala.reflect.runtime.universe.{TypeTag, typeOf}
import scala.util.{Failure, Success}

/**
  * Actual conversion into snapshots
  */
class MetricToSnapshotConverter {
  def toSnapshot[A: TypeTag](metric: DataPoints[JValue]): Either[TagsStoreFailure, Option[Snapshot[A]]] = {
    // the snapshot was built for the dimension type that matched A
    def convert(snapshot: Snapshot[_]): Option[Snapshot[A]] = Some(snapshot.asInstanceOf[Snapshot[A]])

    // First check if at least the first point is valid
    metric.points.head match {
      // Only the newest point decides whether a snapshot exists at all; older points may still be
      // None.
      case (Some(_)) => {
        // then make sure the requested type is a single or a multi dimension
        typeOf[A] match {
          // Matching uses exact type equality, so A must be exactly SingleDimension or
          // MultiDimension.
          case x if x =:= typeOf[SingleDimension] => toSnapshot(metric.points, toSingleDimension, metric.tags).right.map(convert)
          case x if x =:= typeOf[MultiDimension] => toSnapshot(metric.points, toMultiDimension, metric.tags).right.map(convert)
          // Any other A is reported as a failure rather than parsed.
          case unknown => Left(TagsStoreFailure(s"Invalid snapshot type requested: $unknown"))
        }
      }
      case _ => Right(None)
    }
  }

  private def toSnapshot[A](jsons: Seq[Option[JValue]],
                            toDimension: (Option[JValue]) => Either[TagsStoreFailure, Option[TimedSnapshotValue[A]]],
                            tags: MetricTags): Either[TagsStoreFailure, Snapshot[A]] = {
    // Points are parsed newest first, and the first Left stops the chain before older points are
    // read.
    toDimension(jsons.head) match {
      // lift turns a missing position into None, so a metric with only two points gets oldest =
      // None instead of an index error.
      case Right(mostRecent) => toDimension(jsons.lift(1).flatten) match {
        case Right(middle) => toDimension(jsons.lift(2).flatten) match {
          // The caller has already checked that the head point is Some, so mostRecent holds a
          // value here.
          case Right(oldest) => Right(Snapshot(mostRecent = mostRecent.get, middle = middle, oldest = oldest, tags = tags))
          case Left(ex) => Left(ex)
        }
        case Left(ex) => Left(ex)
      }
      case Left(ex) => Left(ex)
    }
  }

  private def toSingleDimension(json: Option[JValue]): Either[TagsStoreFailure, Option[TimedSnapshotValue[SingleDimension]]] = json match {
    case(Some(extended)) => extractExtendedJsonValue(extended).right.flatMap {
      case ExtendedRunTimeMetric(timestamp, firstSeen, JObject(fields)) => parseSingleDimension(fields).right.map(x =>
        Some(TimedSnapshotValue(timestamp = timestamp, firstSeen = firstSeen, value = x)))
      case _ => Left(TagsStoreFailure("Not a JSON object"))
    }
    // An absent point is not an error, which keeps missing older points from failing the snapshot.
    case None => Right(None)
  }

  private def toMultiDimension(json: Option[JValue]): Either[TagsStoreFailure, Option[TimedSnapshotValue[MultiDimension]]] = json match {
    case Some(extended) => extractExtendedJsonValue(extended).right.flatMap {
      // Each array item becomes one map, and reduce combines the per-item results into a single
      // Either.
      case ExtendedRunTimeMetric(timestamp, firstSeen, JArray(items)) => reduce(items.map {
        case JObject(fields) => parseSingleDimension(fields)
        case unknown => Left(TagsStoreFailure(s"JSON array contains a non-object item: $unknown"))
      }).right.map(parsedItems =>
        Some(TimedSnapshotValue(timestamp = timestamp, firstSeen = firstSeen, value = parsedItems)))
      case _ => Left(TagsStoreFailure("Not a JSON array"))
    }
    case None => Right(None)
  }

  private def parseSingleDimension(fields: List[(String, JValue)]): Either[TagsStoreFailure, Map[String, String]] =
    reduce(fields.map(field => {
      // make sure we're dealing with a string value and extract the value
      field match {
        case (name, JString(value)) => Right((name, value))
        // For example, the field ("b", JInt(2)) gives a failure that names key 'b'.
        case (name, other) => Left(TagsStoreFailure(s"JSON object contains a field (key='$name') with a non-string value: $other"))
      }
    })).right.map(tuples => tuples.toMap)

  private def extractExtendedJsonValue(extended: JValue): Either[TagsStoreFailure, ExtendedRunTimeMetric] = TimedRunTimeMetricConverter.fromExtendedRunTimeMetricJsValue(extended) match {
    case Success(value) => Right(value)
    // The original exception is kept as the cause of the failure.
    case Failure(ex) => Left(TagsStoreFailure("Invalid extended JSON object", Some(ex)))
  }
}
