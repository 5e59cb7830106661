/*
 * Declares the persistence contract behind credential sets, built on scalikejdbc sessions. Every
 * method takes an implicit DBSession that defaults to AutoSession. A call made without a session
 * in scope therefore runs on its own auto-commit session. A caller that opens a transaction and
 * keeps its session in implicit scope can run several calls on that one session. Finders by set id
 * or name return Option, and the last-used methods link a device id to credential ids.
 */
package com.daldatix.server.credentials.dao

import com.daldatix.apidata.collector.clients.{ CredentialSet, Credentials }
import com.daldatix.apidata.dataobjects.net.Subnet
import scalikejdbc.{ AutoSession, DBSession }

trait CredentialsDao {
  /**
   * Keyed by the credential's id, whereas the service-level update receives the credentials object
   * and an update request.
   */
  def updateCredentialFromSet(credentialSetId: Long, credentialId: Long, credentials: Credentials)(implicit session: DBSession = AutoSession): Option[CredentialSet]

  def findCredentialsByType(credentialType: String)(implicit session: DBSession = AutoSession): Seq[Credentials]

  /**
   * Returns CredentialEntity values, unlike the other finders, which return Credentials.
   */
  def findAllCredentials()(implicit session: DBSession = AutoSession): Seq[CredentialEntity]

  def findAllCredentialSets()(implicit session: DBSession = AutoSession): Seq[CredentialSet]

  def findCredentialSetById(id: Long)(implicit session: DBSession = AutoSession): Option[CredentialSet]

  def findCredentialSets(subnet: Subnet)(implicit session: DBSession = AutoSession): Seq[CredentialSet]

  def findCredentialSetByName(name: String)(implicit session: DBSession = AutoSession): Option[CredentialSet]

  def updateCredentialSetName(credentialSetId: Long, newName: String)(implicit session: DBSession = AutoSession): CredentialSet

  def createCredentialSet(name: String, credentials: Seq[Credentials], subnets: Seq[Subnet])(implicit session: DBSession = AutoSession): CredentialSet

  def addCredentialsToSet(credentialSetId: Long, credentials: Credentials)(implicit session: DBSession = AutoSession): Option[CredentialSet]

  /**
   * Returns a Long instead of the resulting set.
   */
  def addCredentialsToSetWithKey(credentialSetId: Long, credentials: Credentials)(implicit session: DBSession = AutoSession): Long

  def removeCredentialSetByName(name: String)(implicit session: DBSession = AutoSession): Option[CredentialSet]

  def removeCredentialSetById(id: Long)(implicit session: DBSession = AutoSession): Option[CredentialSet]

  def addSubnetToSet(credentialSetId: Long, subnet: Subnet)(implicit session: DBSession = AutoSession): Option[CredentialSet]

  def updateSubnetFromSet(credentialSetId: Long, subnetId: Long, subnet: Subnet)(implicit session: DBSession = AutoSession): Option[CredentialSet]

  def removeCredentialFromSet(credentialSetId: Long, credentialId: Long)(implicit session: DBSession = AutoSession): Option[CredentialSet]

  def removeSubnetFromSet(credentialSetId: Long, subnetId: Long)(implicit session: DBSession = AutoSession): Option[CredentialSet]

  /**
   * Despite the singular parameter name, this takes a sequence of credential ids for the device.
   */
  def updateLastSuccessfulCredentials(deviceId: String, credentialId: Seq[Long])(implicit session: DBSession = AutoSession): Unit

  /**
   * Yields LastUsedCredentials records rather than Credentials, while the service-level lookup
   * returns Credentials.
   */
  def findLastUsedCredentialsByDeviceId(deviceId: String)(implicit session: DBSession = AutoSession): Seq[LastUsedCredentials]

  /**
   * Takes a sequence of ids and returns a sequence, so one call can look up several credentials.
   */
  def findCredentialsById(credentialsId: Seq[Long])(implicit session: DBSession = AutoSession): Seq[Credentials]

  def addLastUsedCredentials(deviceId: String, credentialId: Long)(implicit session: DBSession = AutoSession): Unit

  /**
   * Takes several credential ids per call, while addLastUsedCredentials takes a single id.
   */
  def removeLastUsedCredentials(deviceId: String, credentialIds: Seq[Long])(implicit session: DBSession = AutoSession): Unit
}
