/*
 * Holds one command sent to a device for an issue, with its timestamp.
 */
package com.daldatix.apidata.collector

final case class RemoteIssueNotification(deviceId: String, issueId: String, command: String, timestamp: Long)
