/*
 * Declares the service contract for named credential sets, each grouping credentials with the
 * subnets they apply to, plus a per-device record of which credential ids last succeeded.
 * Set-level mutators are keyed by the set id and most return the resulting set wrapped in Option.
 * The companion object adds small helpers that wrap values in sequences.
 */
package com.daldatix.server.credentials

import com.daldatix.apidata.collector.clients.{ CredentialSet, Credentials, SubnetWithId }
import com.daldatix.apidata.crednetials.UpdateCredentialsRequest
import com.daldatix.apidata.dataobjects.net.Subnet

trait CredentialsService {

  def findCredentialSets(subnet: Subnet): Seq[CredentialSet]

  def findAllCredentialSets(): Seq[CredentialSet]

  def findCredentialSet(name: String): Option[CredentialSet]

  def findCredentialSet(id: Long): Option[CredentialSet]

  def addCredentialSet(name: String, credentials: Seq[Credentials], subnets: Seq[Subnet]): CredentialSet

  def addCredentialSet(credentialSet: CredentialSet): CredentialSet

  def addCredentialsToSet(credentialSetId: Long, credentials: Credentials): Option[CredentialSet]

  /**
   * Unlike addCredentialsToSet, this variant returns a Long rather than the resulting set.
   */
  def addCredentialsToSetWithKey(id: Long, credentials: Credentials): Long

  def addSubnetToSet(credentialSetId: Long, subnet: Subnet): Option[CredentialSet]

  def removeCredentialSet(name: String): Option[CredentialSet]

  def removeCredentialSet(id: Long): Option[CredentialSet]

  def removeCredentialsFromSet(credentialSetId: Long, credentialsId: Long): Option[CredentialSet]

  /**
   * Takes the current credentials object together with a separate update request, where the DAO's
   * counterpart is keyed by a credential id.
   */
  def updateCredentialsFromSet(credentialSetId: Long, credentials: Credentials, updatedCredential: UpdateCredentialsRequest): Option[CredentialSet]

  def removeSubnetFromSet(credentialSetId: Long, subnetId: Long): Option[CredentialSet]

  def updateSubnetFromSet(credentialSetId: Long, subnet: SubnetWithId, subnetUpdate: Subnet): Option[CredentialSet]

  /**
   * Returns the set directly rather than in Option, unlike the other set-level mutators.
   */
  def updateCredentialSetName(credentialSetId: Long, newName: String): CredentialSet

  def updateLastSuccessfulCredentials(deviceId: String, credentialIds: Seq[Long]): Unit

  def findDeviceLastUsedCredentials(deviceId: String): Seq[Credentials]
}

object CredentialsService {

  /**
   * The varargs are wrapped in one outer Seq, so credentialSeq(a, b) yields Seq(Seq(a, b)), a
   * single-element sequence, not a flat Seq(a, b).
   */
  def credentialSeq(cred: Credentials*): Seq[Seq[Credentials]] = Seq(cred)
  /**
   * Wraps a single subnet in a one-element Seq.
   */
  def subnetSeq(subnet: Subnet): Seq[Subnet] = Seq(subnet)
}
