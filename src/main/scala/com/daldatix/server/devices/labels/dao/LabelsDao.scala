/*
 * Declares the storage contract for device labels: creating unique per-device labels, user labels
 * and system labels, looking them up by id, name or device, linking labels to devices, renaming
 * and deleting. Every method takes an implicit DBSession that falls back to scalikejdbc's
 * AutoSession, so callers may pass their own session to run several calls on it or leave it out.
 */
package com.daldatix.server.devices.labels.dao

import com.daldatix.apidata.server.models.{Label, NonUniqueLabel, SystemLabel, UniqueDeviceLabel, UserLabel}
import com.daldatix.server.common.data.DataException
import scalikejdbc.{AutoSession, DBSession}

trait LabelsDao {

  /**
   * Creation, rename and association declare DataException; the lookups and the deletions declare
   * nothing.
   */
  @throws[DataException]
  def createUnique(deviceId: String)(implicit session: DBSession = AutoSession): Long

  @throws[DataException]
  def createUserLabel(name: String)(implicit session: DBSession = AutoSession): Long

  @throws[DataException]
  def createSystemLabel(name: String)(implicit session: DBSession = AutoSession): Long

  def get(id: Long)(implicit session: DBSession = AutoSession): Option[Label]

  def getBulk(ids: Set[Long])(implicit session: DBSession = AutoSession): Set[Label]

  def getAllNonUnique()(implicit session: DBSession = AutoSession): Set[NonUniqueLabel]

  def getAll()(implicit session: DBSession = AutoSession): Set[Label]

  def getNonUniqueByName(name: String)(implicit session: DBSession = AutoSession): Option[NonUniqueLabel]

  def getSystemByName(name: String)(implicit session: DBSession = AutoSession): Option[SystemLabel]

  def getUserByName(name: String)(implicit session: DBSession = AutoSession): Option[UserLabel]

  def getUniqueOfDevice(deviceId: String)(implicit session: DBSession = AutoSession): Option[UniqueDeviceLabel]

  /**
   * These are the bulk forms of the per-device lookups: unique labels come back as a flat Seq,
   * while non-unique labels are grouped into a map keyed by String.
   */
  def getUniqueOfDevices(deviceIds: Seq[String])(implicit session: DBSession = AutoSession): Seq[UniqueDeviceLabel]

  def getNonUniqueOfDevices(deviceIds: Seq[String])(implicit session: DBSession = AutoSession): Map[String, List[NonUniqueLabel]]

  def getNonUniquesOfDevice(deviceId: String)(implicit session: DBSession = AutoSession): Set[NonUniqueLabel]

  @throws[DataException]
  def rename(id: Long, newName: String)(implicit session: DBSession = AutoSession)

  @throws[DataException]
  def associateDevice(labelId: Long, deviceId: String)(implicit session: DBSession = AutoSession)

  /**
   * This is the only mutator that returns a result, a Boolean rather than Unit.
   */
  def disassociateDevice(labelId: Long, deviceId: String)(implicit session: DBSession = AutoSession): Boolean

  def disassociateAllDevices()(implicit session: DBSession = AutoSession)

  def delete(labelId: Long)(implicit session: DBSession = AutoSession)

  def deleteUniqueOfDevice(deviceId: String)(implicit session: DBSession = AutoSession)

  def deleteAllUniques()(implicit session: DBSession = AutoSession)

}
