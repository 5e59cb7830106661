/*
 * Models a planned recording, per-device interrogation progress, and a summary of a recording at a
 * path, with spray-json formats for each. RecordingInfo is built from a configuration plus a
 * separate path, dropping the schedule and relative path. The formats can be mixed in through the
 * trait or imported from its object.
 */
package com.daldatix.apidata.collector.recording

import com.daldatix.apidata.json.JsonProtocol
import org.joda.time.{ DateTime, DateTimeZone }
import spray.json.RootJsonFormat

import scala.concurrent.duration.FiniteDuration

final case class RecordingConfiguration(
  schedule: Option[DateTime],
  duration: FiniteDuration,
  devices: Set[String],
  commands: Set[String],
  relativePath: String,
  forceInterrogation: Boolean) {

  /**
   * Yields false when no schedule is set; otherwise compares the scheduled instant with the given
   * time.
   */
  def occursBefore(time: DateTime, timeZone: DateTimeZone = DateTimeZone.UTC): Boolean =
    schedule.exists(_.withZone(timeZone).isBefore(time.withZone(timeZone)))
}

final case class InterrogationRecordingStatus(
  successful: Set[String],
  failed: Set[String],
  inProgress: Set[String],
  pending: Set[String])

final case class RecordingInfo(
  path: String,
  devices: Set[String],
  commands: Set[String],
  duration: FiniteDuration,
  forceInterrogation: Boolean,
  interrogationStatus: Option[InterrogationRecordingStatus])

object RecordingInfo {

  /**
   * Copies devices, commands, duration and the interrogation flag from the configuration; the
   * status stays absent unless supplied.
   */
  def apply(path: String, config: RecordingConfiguration, interrogationStatus: Option[InterrogationRecordingStatus] = None): RecordingInfo =
    RecordingInfo(path, config.devices, config.commands, config.duration, config.forceInterrogation, interrogationStatus)
}

trait RecordingConfigurationJsonProtocol extends JsonProtocol {
  implicit val recordingConfigurationFormat: RootJsonFormat[RecordingConfiguration] = jsonFormat6(RecordingConfiguration)
  implicit val interrogationRecordingStatusFormat: RootJsonFormat[InterrogationRecordingStatus] = jsonFormat4(InterrogationRecordingStatus)
  /**
   * The six-argument function type selects the generated case-class apply rather than the
   * three-argument helper.
   */
  implicit val recordingInformationFormat: RootJsonFormat[RecordingInfo] = jsonFormat6(RecordingInfo.apply)
}

object RecordingConfigurationJsonProtocol extends RecordingConfigurationJsonProtocol
