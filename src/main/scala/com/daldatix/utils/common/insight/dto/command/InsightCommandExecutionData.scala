/*
 * Records one command run on a device, with its timing, interval, metrics volume and counts, and
 * renders it as a flat JSON object under the table key "command_execution".
 */
package com.daldatix.utils.common.insight.dto.command

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

/**
  * Represents a command execution event to be inserted into Insight
  */
final case class InsightCommandExecutionData(deviceId: String, commandName: String, commandInterval: Long, actualStartRuntime: Long, expectedStartTime: Long, endTime: Long, metricsSizeKB: Long, metricsCount: Int, tagsCount: Int, instanceId: String) extends InsightEvent {
	override def tableKey = "command_execution"

	/**
	 * actualStartRuntime is written twice, as Start_DateTime and as Execution_Date, so both keys
	 * always hold the same number; the Int counts become JsNumber just like the Long fields.
	 */
	override def toJsonObject() = JsObject(
		"Expected_Start_DateTime" → JsNumber(expectedStartTime),
		"Start_DateTime" → JsNumber(actualStartRuntime),
		"End_DateTime" → JsNumber(endTime),
		"Command_Interval" → JsNumber(commandInterval),
		"Command_Name" → JsString(commandName),
		"Metrics_Size_KB" → JsNumber(metricsSizeKB),
		"Metrics_Count" → JsNumber(metricsCount),
		"Tags_Count" → JsNumber(tagsCount),
		"Instance_UID" → JsString(instanceId),
		"Device_UID" → JsString(deviceId),
		"Execution_Date" → JsNumber(actualStartRuntime))
}
