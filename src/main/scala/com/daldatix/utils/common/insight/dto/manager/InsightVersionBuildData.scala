/*
 * Records an instance's version and build with a creation time as an InsightEvent under the table
 * key "version_build".
 */
package com.daldatix.utils.common.insight.dto.manager

import com.daldatix.utils.common.insight.InsightEvent
import spray.json.{JsNumber, JsObject, JsString}

case class InsightVersionBuildData(instanceId: String, version: String, build: String, createTimestamp: Long) extends InsightEvent {

  override def tableKey: String = "version_build"

  override def toJsonObject() = {
    // Version and build are emitted unchanged as JSON strings, so no numeric parsing is applied.
    JsObject(
      "Instance_UID" -> JsString(instanceId),
      "Version" -> JsString(version),
      "Build" -> JsString(build),
      "Create_DateTime" -> JsNumber(createTimestamp))
  }
}
