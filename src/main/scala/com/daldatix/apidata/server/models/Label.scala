/*
 * Labels group device ids: a unique label covers exactly one device, while named user and system
 * labels cover any set; SimpleLabel holds only an id and name, outside the sealed hierarchy.
 */
package com.daldatix.apidata.server.models

sealed trait Label {
	def id: Long
	def isUnique: Boolean
	def deviceIds: Set[String]
}

case class UniqueDeviceLabel(id: Long, deviceId: String) extends Label {
	override def isUnique: Boolean = true
	/**
	 * As a val, the one-element set is built once per instance rather than on each access.
	 */
	override val deviceIds = Set(deviceId)
}

trait NonUniqueLabel extends Label {
	def name: String
	override def isUnique: Boolean = false
}

case class UserLabel(id: Long, name: String, deviceIds: Set[String]) extends NonUniqueLabel

case class SystemLabel(id: Long, name: String, deviceIds: Set[String]) extends NonUniqueLabel

case class SimpleLabel(id: Long, name: String)
