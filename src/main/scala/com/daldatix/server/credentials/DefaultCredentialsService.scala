/*
 * Manages credential sets by delegating storage to the DAO and, after each successful change,
 * pushing the changed set or the removed id to the optional collector manager and backup gateway.
 * Each public operation runs inside the lock from ReadersWriterLockHelper: lookups take the read
 * lock and mutations the write lock, so notifications are sent while the write lock is still held.
 * Mutating methods notify only when the DAO returns a set; a None result pushes nothing.
 * Credential updates first check that the request touches only fields allowed for the credential's
 * runtime type, then copy each defined field onto the credential and store it through the DAO.
 */
package com.daldatix.server.credentials

import com.daldatix.apidata.collector.clients._
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.server.backup.device.BackupGateway
import com.daldatix.server.credentials.dao.CredentialsDao
import com.daldatix.server.taskmanager.CollectorManager
import com.daldatix.utils.common.concurrency.ReadersWriterLockHelper
import com.typesafe.scalalogging.StrictLogging
import com.daldatix.apidata.crednetials.UpdateCredentialsRequest

/**
 * Default implementation of [[CredentialsService]]
 *
 * @param credentialsDao the [[CredentialsDao]]
 */
class DefaultCredentialsService(credentialsDao: CredentialsDao, collectorManager: Option[CollectorManager], backupGateway: Option[BackupGateway]) extends CredentialsService with StrictLogging with ReadersWriterLockHelper {

  /**
   * Fetches all relevant CredentialSets for a subnet which means any CredentialsSet with a subnet that contains the given subnet
   *
   * @param subnet subnet to look for
   * @return all [[CredentialSet]]s for the subnet
   */
  override def findCredentialSets(subnet: Subnet): Seq[CredentialSet] = read {
    // This is the simplest implementation possible but might not be this most efficient one if we go with SQL.
    val start = subnet.low
    val end = subnet.high
    val sets = credentialsDao.findAllCredentialSets()
    sets.filter(x => x.subnets.map(x => x.subnet).exists(sub => start >= sub.low && end <= sub.high))
  }

  /**
   * Add a credentialSet to the persistency
   *
   * @param name        the name for the credentialSet
   * @param credentials the credentials of the set
   * @param subnets     the subnets of the set
   * @return the [[CredentialSet]]
   */
  override def addCredentialSet(name: String, credentials: Seq[Credentials], subnets: Seq[Subnet]): CredentialSet = write {
    // The DAO's returned set, not the input arguments, is what gets pushed to the collector
    // manager and backup gateway.
    val credentialSet = credentialsDao.createCredentialSet(name, credentials, subnets)
    // Notify the collector manager and the backup service
    credentialsSetModified(credentialSet)

    credentialSet
  }

  /**
   * Removes a credential set
   *
   * @param name the name of the set to delete
   * @return The removed set (in case it was found and removed) or None otherwise
   */
  override def removeCredentialSet(name: String): Option[CredentialSet] = write {
    val removed = credentialsDao.removeCredentialSetByName(name)

    // Notification needs the id of the removed set, so a removed set that has no id is still
    // returned but is not propagated.
    removed.foreach(_.id.foreach { credentialsSetId =>
      credentialsSetRemoved(credentialsSetId)
    })

    removed
  }

  /**
   * Update the name of a given credential set
   *
   * @param credentialSetId credential set id
   * @param newName         the new name for the credential set
   * @return The updated credential set
   */
  override def updateCredentialSetName(credentialSetId: Long, newName: String): CredentialSet = write {
    // Unlike the other mutations here, a rename is not pushed to the collector manager or the
    // backup gateway.
    credentialsDao.updateCredentialSetName(credentialSetId, newName)
  }

  /**
   * @return Fetch all credential set objects. This call might be expensive as in some implementations the credentials popluate the credential sets will be filled as well.
   */
  override def findAllCredentialSets(): Seq[CredentialSet] = read {
    credentialsDao.findAllCredentialSets()
  }

  /**
   * Finds th credentials set by name
   *
   * @param name the name to look for
   * @return Set if found or nothing otherwise
   */
  override def findCredentialSet(name: String): Option[CredentialSet] = read {
    credentialsDao.findCredentialSetByName(name)
  }

  /**
   * Same lookup as the name-based overload, but keyed by id.
   */
  override def findCredentialSet(id: Long): Option[CredentialSet] = read {
    credentialsDao.findCredentialSetById(id)
  }

  /**
   * Any subnet ids on the given set are dropped and only the Subnet values are passed on. The
   * delegated call does the persisting and the notification.
   */
  override def addCredentialSet(credentialSet: CredentialSet): CredentialSet = write {
    addCredentialSet(credentialSet.name, credentialSet.credentials, credentialSet.subnets.map(_.subnet))
  }

  override def addCredentialsToSet(credentialSetId: Long, credentials: Credentials): Option[CredentialSet] = write {
    val set = credentialsDao.addCredentialsToSet(credentialSetId, credentials)

    set.foreach { credentialsSet =>
      credentialsSetModified(credentialsSet)
    }

    set
  }

  override def updateCredentialsFromSet(credentialSetId: Long, credentials: Credentials, updateCredentials: UpdateCredentialsRequest): Option[CredentialSet] = write {
    // Dispatches on the runtime credential type and validates the request before applying any
    // field, so a rejected request never reaches the DAO. `credentials.id.get` throws
    // NoSuchElementException when the passed credentials carry no id. Any other credential type
    // fails with UnsupportedOperationException.
    val set: Option[CredentialSet] = credentials match {
      case credentials: SshKeyCredentials =>
        validateSshKeyCredentialUpdateRequest(updateCredentials)
        updateSshKeyCredentials(credentialSetId, credentials.id.get, credentials, updateCredentials)
      case credentials: SshUsernamePasswordCredentials =>
        validateSshUsernamePasswordCredentialUpdateRequest(updateCredentials)
        updateSshUsernamePasswordCredentials(credentialSetId, credentials.id.get, credentials, updateCredentials)
      case credentials: HttpBasicAuthentication =>
        validateHttpBasicAuthenticationCredentialUpdateRequest(updateCredentials)
        updateHttpBasicAuthenticationCredentials(credentialSetId, credentials.id.get, credentials, updateCredentials)
      case credentials: ApiKey =>
        validateApiKeyCredentialUpdateRequest(updateCredentials)
        updateApiKeyCredentials(credentialSetId, credentials.id.get, credentials, updateCredentials)
      case _ => throw new UnsupportedOperationException("unsupported update request")
    }

    // Only a set returned by the DAO is propagated; if no set came back, nothing is pushed.
    set.foreach { credentialsSet =>
      credentialsSetModified(credentialsSet)
    }

    set
  }

  override def addCredentialsToSetWithKey(id: Long, credentials: Credentials): Long = write {
    // The DAO returns only the generated key, so the set is read again by id to obtain something
    // to notify with. If that lookup finds nothing, the key is still returned but no notification
    // is sent.
    val key = credentialsDao.addCredentialsToSetWithKey(id, credentials)
    findCredentialSet(id).foreach(credentialsSet =>
      credentialsSetModified(credentialsSet)
    )

    key
  }

  override def addSubnetToSet(credentialSetId: Long, subnet: Subnet): Option[CredentialSet] = write {
    val set = credentialsDao.addSubnetToSet(credentialSetId, subnet)

    set.foreach { credentialsSet =>
      credentialsSetModified(credentialsSet)
    }

    set
  }

  override def removeCredentialSet(id: Long): Option[CredentialSet] = write {
    val removed = credentialsDao.removeCredentialSetById(id)

    removed.foreach(_.id.foreach { credentialsSetId =>
      credentialsSetRemoved(credentialsSetId)
    })

    removed
  }

  override def removeCredentialsFromSet(credentialSetId: Long, credentialsId: Long): Option[CredentialSet] = write {
    val set = credentialsDao.removeCredentialFromSet(credentialSetId, credentialsId)

    set.foreach { credentialsSet =>
      credentialsSetModified(credentialsSet)
    }

    set
  }

  override def removeSubnetFromSet(credentialSetId: Long, subnetId: Long): Option[CredentialSet] = write {
    val set = credentialsDao.removeSubnetFromSet(credentialSetId, subnetId)

    set.foreach { credentialsSet =>
      credentialsSetModified(credentialsSet)
    }

    set
  }

  /**
   * This only records which credential ids last worked for the device. Nothing is pushed to the
   * collector manager or backup gateway.
   */
  override def updateLastSuccessfulCredentials(deviceId: String, credentialIds: Seq[Long]): Unit = write {
    logger.debug("Updating last successful credentials")
    credentialsDao.updateLastSuccessfulCredentials(deviceId, credentialIds)
  }

  override def findDeviceLastUsedCredentials(deviceId: String): Seq[Credentials] = read {
    val luc = credentialsDao.findLastUsedCredentialsByDeviceId(deviceId)
    // An empty lookup result short-circuits to an empty Seq, so the DAO is never asked for
    // credentials with an empty id list.
    if (luc.nonEmpty) {
      credentialsDao.findCredentialsById(luc.map(_.credentialId))
    } else {
      Seq()
    }
  }

  override def updateSubnetFromSet(credentialSetId: Long, subnet: SubnetWithId, subnetUpdate: Subnet): Option[CredentialSet] = write {
    // `subnet.id.get` throws NoSuchElementException when the subnet has no id, and this happens
    // before any DAO change.
    val set = credentialsDao.updateSubnetFromSet(credentialSetId, subnet.id.get, subnetUpdate)

    set.foreach { credentialsSet =>
      credentialsSetModified(credentialsSet)
    }

    set
  }

  /**
   * Each sink is optional and is skipped when absent. The backup gateway receives a single-element
   * set through its execute wrapper.
   */
  private def credentialsSetModified(credentialsSet: CredentialSet): Unit = {
    collectorManager.foreach(cm => cm.updateCredentialsSet(credentialsSet))
    backupGateway.foreach(_.execute(_.credentialSetsModified(Set(credentialsSet))))
  }

  /**
   * Mirrors credentialsSetModified for deletions, passing only the id because the set no longer
   * exists in storage.
   */
  private def credentialsSetRemoved(credentialsSetId: Long): Unit = {
    collectorManager.foreach(cm => cm.removeCredentialsSet(credentialsSetId))
    backupGateway.foreach(_.execute(_.credentialSetsDeleted(Set(credentialsSetId))))
  }

  /**
   * Each request field overwrites the credential only when it is defined, and undefined fields
   * keep their current values. For example, a request with only username = Some("admin") changes
   * just the username. The DAO result decides whether the caller notifies.
   */
  private def updateSshKeyCredentials(credentialSetId: Long, credentialId: Long, credentials: SshKeyCredentials, updateCredentialsRequest: UpdateCredentialsRequest): Option[CredentialSet] = {
    var updatedCredentials = credentials

    if (updateCredentialsRequest.username.isDefined) {
      updatedCredentials = updatedCredentials.copy(username = updateCredentialsRequest.username.get)
    }

    if (updateCredentialsRequest.key.isDefined) {
      updatedCredentials = updatedCredentials.copy(key = updateCredentialsRequest.key.get)
    }

    if (updateCredentialsRequest.passphrase.isDefined) {
      updatedCredentials = updatedCredentials.copy(passphrase = updateCredentialsRequest.passphrase.get)
    }

    // privilegedPass is itself an Option and is copied only when defined, so this path can replace
    // it but never clear it back to None.
    if (updateCredentialsRequest.privilegedPassword.isDefined) {
      updatedCredentials = updatedCredentials.copy(privilegedPass = updateCredentialsRequest.privilegedPassword)
    }

    if (updateCredentialsRequest.description.isDefined) {
      updatedCredentials = updatedCredentials.copy(description = updateCredentialsRequest.description.get)
    }

    credentialsDao.updateCredentialFromSet(credentialSetId, credentialId, updatedCredentials)
  }

  /**
   * Same field-by-field merge as the SSH key variant, limited to username, password,
   * privilegedPassword and description.
   */
  private def updateSshUsernamePasswordCredentials(credentialSetId: Long, credentialId: Long, credentials: SshUsernamePasswordCredentials, updateCredentialsRequest: UpdateCredentialsRequest): Option[CredentialSet] = {
    var updatedCredentials = credentials

    if (updateCredentialsRequest.username.isDefined) {
      updatedCredentials = updatedCredentials.copy(username = updateCredentialsRequest.username.get)
    }

    if (updateCredentialsRequest.password.isDefined) {
      updatedCredentials = updatedCredentials.copy(password = updateCredentialsRequest.password.get)
    }

    // As with SSH key credentials, a defined value replaces privilegedPass, and an undefined one
    // leaves it unchanged.
    if (updateCredentialsRequest.privilegedPassword.isDefined) {
      updatedCredentials = updatedCredentials.copy(privilegedPass = updateCredentialsRequest.privilegedPassword)
    }

    if (updateCredentialsRequest.description.isDefined) {
      updatedCredentials = updatedCredentials.copy(description = updateCredentialsRequest.description.get)
    }

    credentialsDao.updateCredentialFromSet(credentialSetId, credentialId, updatedCredentials)
  }

  /**
   * Merges only username, description and password. Its validator has already rejected key,
   * passphrase and privilegedPassword.
   */
  private def updateHttpBasicAuthenticationCredentials(credentialSetId: Long, credentialId: Long, credentials: HttpBasicAuthentication, updateCredentialsRequest: UpdateCredentialsRequest): Option[CredentialSet] = {
    var updatedCredentials = credentials

    if (updateCredentialsRequest.username.isDefined) {
      updatedCredentials = updatedCredentials.copy(username = updateCredentialsRequest.username.get)
    }

    if (updateCredentialsRequest.description.isDefined) {
      updatedCredentials = updatedCredentials.copy(description = updateCredentialsRequest.description.get)
    }

    if (updateCredentialsRequest.password.isDefined) {
      updatedCredentials = updatedCredentials.copy(password = updateCredentialsRequest.password.get)
    }

    credentialsDao.updateCredentialFromSet(credentialSetId, credentialId, updatedCredentials)
  }

  /**
   * Merges only key and description, the only fields its validator lets through.
   */
  private def updateApiKeyCredentials(credentialSetId: Long, credentialId: Long, credentials: ApiKey, updateCredentialsRequest: UpdateCredentialsRequest): Option[CredentialSet] = {
    var updatedCredentials = credentials

    if (updateCredentialsRequest.key.isDefined) {
      updatedCredentials = updatedCredentials.copy(key = updateCredentialsRequest.key.get)
    }

    if (updateCredentialsRequest.description.isDefined) {
      updatedCredentials = updatedCredentials.copy(description = updateCredentialsRequest.description.get)
    }

    credentialsDao.updateCredentialFromSet(credentialSetId, credentialId, updatedCredentials)
  }

  /**
   * An SSH key credential accepts every request field except password. A defined password aborts
   * the whole update rather than being silently ignored.
   */
  private def validateSshKeyCredentialUpdateRequest(updateCredentialsRequest: UpdateCredentialsRequest): Unit = {
    if (updateCredentialsRequest.password.isDefined) {
      throw new UnsupportedOperationException("unsupported update request for credentials")
    }
  }

  /**
   * A username/password credential rejects key material, either a passphrase or a key, but accepts
   * username, password, privilegedPassword and description.
   */
  private def validateSshUsernamePasswordCredentialUpdateRequest(updateCredentialsRequest: UpdateCredentialsRequest): Unit = {
    if(updateCredentialsRequest.passphrase.isDefined || updateCredentialsRequest.key.isDefined){
      throw new UnsupportedOperationException("unsupported update request for credentials")
    }
  }

  /**
   * HTTP basic credentials reject any SSH-specific field, leaving username, password and
   * description as the only allowed changes.
   */
  private def validateHttpBasicAuthenticationCredentialUpdateRequest(updateCredentials: UpdateCredentialsRequest): Unit = {
    if(updateCredentials.key.isDefined || updateCredentials.passphrase.isDefined || updateCredentials.privilegedPassword.isDefined){
      throw new UnsupportedOperationException("unsupported update request for credentials")
    }
  }

  /**
   * An API key accepts only key and description, and a request setting any other field throws
   * before anything is stored.
   */
  private def validateApiKeyCredentialUpdateRequest(updateCredentials: UpdateCredentialsRequest): Unit = {
    if(updateCredentials.username.isDefined || updateCredentials.password.isDefined || updateCredentials.passphrase.isDefined || updateCredentials.privilegedPassword.isDefined){
      throw new UnsupportedOperationException("unsupported update request for credentials")
    }
  }
}
