/*
 * Describes the output of one command step as an insight event: device, command, remote endpoint
 * and protocol, output size, parsing time and timestamp, all turned into one flat JSON object.
 */
package com.daldatix.utils.common.insight.dto.command

import com.daldatix.utils.common.insight.InsightEvent
import spray.json._

final case class InsightCommandStepOutput(deviceId: String, commandName: String, remote: String, remoteProtocol: String, rawOutputSize: Long, parsingTime: Long, timestamp: Long) extends InsightEvent {
  override def tableKey: String = "command_step_output"

  /**
   * Builds a new JsObject on each call, and each Long becomes a JsNumber; for example, a
   * rawOutputSize of 2048 appears as 2048 under Output_Size_Bytes.
   */
  override def toJsonObject(): JsObject = {
    JsObject(
      "Command_Name" -> JsString(commandName),
      "Device_UID" -> JsString(deviceId),
      "Step_Remote" -> JsString(remote),
      "Step_Protocol" -> JsString(remoteProtocol),
      "Output_Size_Bytes" -> JsNumber(rawOutputSize),
      "Parsing_Time_Millis" -> JsNumber(parsingTime),
      "Create_DateTime" -> JsNumber(timestamp)
    )
  }
}
