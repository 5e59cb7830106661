/*
 * Builds the immutable input that a rule run receives: a list of devices, each with its tags and
 * named metrics, plus free-form configured parameters. Devices are filled through chained add
 * calls, each returning a copy with one more metric appended in call order. Metrics are either
 * time series, carrying a sampling step and shift in milliseconds, or snapshots of up to three
 * values. Plain snapshot values are given synthetic timestamps so they share the timed snapshot
 * path.
 */
package com.daldatix.server.rules.rulerunner

import com.daldatix.server.common.data.Snapshot.{ MultiDimension, MultiDimensionSnapshot, SingleDimension, SingleDimensionSnapshot }
import com.daldatix.server.common.data.{ Snapshot, TimeSeries, TimedSnapshotValue }

import scala.concurrent.duration.{ Duration, _ }

case class RuleExecutionInput(devices: Seq[RuleExecutionDeviceInput], configuredParameters: Map[String, Any] = Map())

/**
 * Each add method returns a new device via copy and leaves the receiver unchanged, so callers must
 * keep the returned value.
 */
case class RuleExecutionDeviceInput(id: String, tags: Map[String, String], metrics: Seq[RuleExecutionMetricInput[_]] = Seq.empty, monitored: Boolean = true) {

  def addTimeSeries[A](name: String, tags: Map[String, String], data: TimeSeries[A], step: FiniteDuration = RuleExecutionTimeSeriesInput.DEFAULT_STEP, shift: FiniteDuration = RuleExecutionTimeSeriesInput.DEFAULT_SHIFT): RuleExecutionDeviceInput =
    // The durations are stored as whole milliseconds in an Int, so any sub-millisecond part is
    // dropped; the default step becomes 60000 and the default shift 0.
    copy(metrics = metrics :+ RuleExecutionTimeSeriesInput(name, tags, data, step.toMillis.toInt, shift.toMillis.toInt))
  def addSingleSnapshot(name: String, tags: Map[String, String], mostRecent: SingleDimension, middle: Option[SingleDimension] = None, oldest: Option[SingleDimension] = None): RuleExecutionDeviceInput =
    addSnapshot(name, tags, mostRecent, middle, oldest)
  def addMultiSnapshot(name: String, tags: Map[String, String], mostRecent: MultiDimension, middle: Option[MultiDimension] = None, oldest: Option[MultiDimension] = None): RuleExecutionDeviceInput =
    addSnapshot(name, tags, mostRecent, middle, oldest)
  def addSingleTimedSnapshot(name: String, tags: Map[String, String], snapshot: SingleDimensionSnapshot): RuleExecutionDeviceInput =
    addTimedSnapshot(name, tags, snapshot)
  def addMultiTimedSnapshot(name: String, tags: Map[String, String], snapshot: MultiDimensionSnapshot): RuleExecutionDeviceInput =
    addTimedSnapshot(name, tags, snapshot)

  def addSnapshot[A](name: String, tags: Map[String, String], mostRecent: A, middle: Option[A] = None, oldest: Option[A] = None): RuleExecutionDeviceInput = {
    // The same time is used for both timestamp fields of the value.
    def toValue[B](value: B, time: Long): TimedSnapshotValue[B] = TimedSnapshotValue(time, time, value)

    // The times 0, -1 and -2 order the values from most recent to oldest without real clock times;
    // the device tags are also passed into the snapshot.
    addTimedSnapshot(name, tags, Snapshot(toValue(mostRecent, 0), middle.map(toValue(_, -1)), oldest.map(toValue(_, -2)), tags))
  }
  def addTimedSnapshot(name: String, tags: Map[String, String], snapshot: Snapshot[_]): RuleExecutionDeviceInput =
    copy(metrics = metrics :+ RuleExecutionSnapshotInput(name, tags, snapshot))
}

/**
 * Sealed, so only the time series and snapshot inputs below can implement it.
 */
sealed trait RuleExecutionMetricInput[A] {
  def name: String
  def tags: Map[String, String]
  def data: A
}

case class RuleExecutionTimeSeriesInput[A](name: String, tags: Map[String, String], data: TimeSeries[A], step: Int = RuleExecutionTimeSeriesInput.DEFAULT_STEP.toMillis.toInt, shift: Int = RuleExecutionTimeSeriesInput.DEFAULT_SHIFT.toMillis.toInt) extends RuleExecutionMetricInput[TimeSeries[A]]

object RuleExecutionTimeSeriesInput {
  val DEFAULT_STEP: FiniteDuration = 1 minute
  val DEFAULT_SHIFT: FiniteDuration = Duration.Zero

  /**
   * Lets callers with optional settings fall back to the defaults; for example, None for both
   * gives a step of 60000 and a shift of 0.
   */
  def apply[A](name: String, tags: Map[String, String], data: TimeSeries[A], step: Option[Int], shift: Option[Int]): RuleExecutionTimeSeriesInput[A] =
    new RuleExecutionTimeSeriesInput[A](name, tags, data, step.getOrElse(DEFAULT_STEP.toMillis.toInt), shift.getOrElse(DEFAULT_SHIFT.toMillis.toInt))
}

case class RuleExecutionSnapshotInput[A](name: String, tags: Map[String, String], data: Snapshot[A]) extends RuleExecutionMetricInput[Snapshot[A]]
