/*
 * Stores credential sets in PostgreSQL through scalikejdbc: a set is a credential_set row with
 * credential and credential_set_subnet rows under it, and last_used_credentials links device UUIDs
 * to credential ids. Writes pass each credential through toContent, which encrypts it and stores
 * it as JSON; reads go through toCredentialSet and toCredentials, which decrypt it and take id and
 * description from the row's columns. Many mutating methods answer with the set re-read by
 * findCredentialSetById. Deletions remove link rows before credentials, and credentials and
 * subnets before their set.
 */
package com.daldatix.server.credentials.dao

import java.util.UUID

import com.daldatix.apidata.ApiJsonProtocols.CredentialsFormat
import com.daldatix.apidata.collector.clients._
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.crypto.AesEncryptionUtil
import com.daldatix.server.db.PostgresqlExtensions
import org.postgresql.util.PGobject
import scalikejdbc._
import spray.json._

/**
 * A stored credential. content holds the credentials as JSON, with their secrets encrypted.
 */
case class CredentialEntity(id: Long, credentialSetId: Long, credentialType: String, description: String, content: String)

object CredentialEntity {
  /**
   * Reads the five columns by name, matching the select * queries on credential; content is kept
   * as the stored, still encrypted JSON text.
   */
  def apply(rs: WrappedResultSet): CredentialEntity =
    new CredentialEntity(rs.long("id"), rs.long("credential_set_id"), rs.string("credential_type"), rs.string("description"), rs.string("content"))
}

/**
 * The credentials that last succeeded for a device.
 */
case class LastUsedCredentials(deviceId: String, credentialId: Long)

/**
 * Keeps credential sets in the credential_set table, their credentials in credential and their
 * subnets in credential_set_subnet; last_used_credentials links devices to credentials.
 */
class SqlCredentialsDao extends CredentialsDao with PostgresqlExtensions {

  // key of the encryption of the credentials' secrets
  private val CredentialsKey = "CREDENTIALS_KEY_PLACEHOLDER"

  /**
   * Lazy, so the encryption helper is built at the first encrypt or decrypt, not when the DAO is
   * constructed.
   */
  private lazy val encryption = new AesEncryptionUtil(CredentialsKey)

  override def updateCredentialFromSet(credentialSetId: Long, credentialId: Long, credentials: Credentials)(implicit session: DBSession = AutoSession): Option[CredentialSet] = {
    // Both id and set id must match, so a credential id from another set changes no row; the
    // result is the re-read set, None if the set does not exist.
    sql"""update credential set credential_type = ${credentials.`type`}, description = ${credentials.description}, content = ${toContent(credentials)}
          where id = $credentialId and credential_set_id = $credentialSetId""".update.apply()
    findCredentialSetById(credentialSetId)
  }

  override def findCredentialsByType(credentialType: String)(implicit session: DBSession = AutoSession): Seq[Credentials] =
    sql"select * from credential where credential_type = $credentialType order by id".map(CredentialEntity(_)).list.apply().map(toCredentials)

  /**
   * Unlike the other finders, this returns raw entities whose content is not decrypted.
   */
  override def findAllCredentials()(implicit session: DBSession = AutoSession): Seq[CredentialEntity] =
    sql"select * from credential order by id".map(CredentialEntity(_)).list.apply()

  override def findAllCredentialSets()(implicit session: DBSession = AutoSession): Seq[CredentialSet] =
    // toCredentialSet runs two more queries per set, so N sets cost 1 + 2N queries.
    sql"select id, name from credential_set order by id".map(rs => (rs.long("id"), rs.string("name"))).list.apply().map(toCredentialSet)

  override def findCredentialSetById(id: Long)(implicit session: DBSession = AutoSession): Option[CredentialSet] =
    sql"select id, name from credential_set where id = $id".map(rs => (rs.long("id"), rs.string("name"))).single.apply().map(toCredentialSet)

  /**
   * The sets that have a subnet containing the given one.
   */
  override def findCredentialSets(subnet: Subnet)(implicit session: DBSession = AutoSession): Seq[CredentialSet] =
    findAllCredentialSets().filter(_.subnets.exists(s => subnet.low >= s.subnet.low && subnet.high <= s.subnet.high))

  override def findCredentialSetByName(name: String)(implicit session: DBSession = AutoSession): Option[CredentialSet] =
    sql"select id, name from credential_set where name = $name".map(rs => (rs.long("id"), rs.string("name"))).single.apply().map(toCredentialSet)

  override def updateCredentialSetName(credentialSetId: Long, newName: String)(implicit session: DBSession = AutoSession): CredentialSet = {
    sql"update credential_set set name = $newName where id = $credentialSetId".update.apply()
    // When no set has this id the update touches no row and this throws NoSuchElementException.
    findCredentialSetById(credentialSetId).getOrElse(throw new NoSuchElementException(s"No credential set with id $credentialSetId"))
  }

  override def createCredentialSet(name: String, credentials: Seq[Credentials], subnets: Seq[Subnet])(implicit session: DBSession = AutoSession): CredentialSet =
    withinTx { implicit session =>
      // The generated id of the new set row becomes the parent of every credential and subnet
      // inserted next, all run with the session withinTx passes in.
      val credentialSetId = sql"insert into credential_set (name) values ($name)".updateAndReturnGeneratedKey("id").apply()
      credentials.foreach(insertCredentials(credentialSetId, _))
      subnets.foreach(insertSubnet(credentialSetId, _))
      // The set was just inserted with this session, so the lookup finds it and get does not fail.
      findCredentialSetById(credentialSetId).get
    }

  override def addCredentialsToSet(credentialSetId: Long, credentials: Credentials)(implicit session: DBSession = AutoSession): Option[CredentialSet] = {
    insertCredentials(credentialSetId, credentials)
    findCredentialSetById(credentialSetId)
  }

  override def addCredentialsToSetWithKey(credentialSetId: Long, credentials: Credentials)(implicit session: DBSession = AutoSession): Long =
    // Returns the generated id of the new credential row instead of the re-read set.
    insertCredentials(credentialSetId, credentials)

  override def removeCredentialSetByName(name: String)(implicit session: DBSession = AutoSession): Option[CredentialSet] =
    // None when no set has this name; otherwise the set as it was read before its rows were
    // deleted.
    findCredentialSetByName(name).map(removeCredentialSet)

  override def removeCredentialSetById(id: Long)(implicit session: DBSession = AutoSession): Option[CredentialSet] =
    findCredentialSetById(id).map(removeCredentialSet)

  override def addSubnetToSet(credentialSetId: Long, subnet: Subnet)(implicit session: DBSession = AutoSession): Option[CredentialSet] = {
    insertSubnet(credentialSetId, subnet)
    findCredentialSetById(credentialSetId)
  }

  override def updateSubnetFromSet(credentialSetId: Long, subnetId: Long, subnet: Subnet)(implicit session: DBSession = AutoSession): Option[CredentialSet] = {
    sql"update credential_set_subnet set subnet = ${subnet.getCidrSignature} where id = $subnetId and credential_set_id = $credentialSetId".update.apply()
    findCredentialSetById(credentialSetId)
  }

  override def removeCredentialFromSet(credentialSetId: Long, credentialId: Long)(implicit session: DBSession = AutoSession): Option[CredentialSet] =
    withinTx { implicit session =>
      // Link rows go first so none refers to the credential removed next.
      sql"delete from last_used_credentials where credential_id = $credentialId".update.apply()
      sql"delete from credential where id = $credentialId and credential_set_id = $credentialSetId".update.apply()
      findCredentialSetById(credentialSetId)
    }

  override def removeSubnetFromSet(credentialSetId: Long, subnetId: Long)(implicit session: DBSession = AutoSession): Option[CredentialSet] = {
    sql"delete from credential_set_subnet where id = $subnetId and credential_set_id = $credentialSetId".update.apply()
    findCredentialSetById(credentialSetId)
  }

  /**
   * Makes the given credentials the device's last used ones.
   */
  override def updateLastSuccessfulCredentials(deviceId: String, credentialId: Seq[Long])(implicit session: DBSession = AutoSession): Unit =
    withinTx { implicit session =>
      // Example: stored links [1, 2] and given [2, 3, 3] remove link 1 and add link 3 once, since
      // distinct drops the repeat; an empty list removes every stored link.
      val existing = findLastUsedCredentialsByDeviceId(deviceId).map(_.credentialId)
      removeLastUsedCredentials(deviceId, existing.diff(credentialId))
      credentialId.distinct.diff(existing).foreach(addLastUsedCredentials(deviceId, _))
    }

  override def findLastUsedCredentialsByDeviceId(deviceId: String)(implicit session: DBSession = AutoSession): Seq[LastUsedCredentials] =
    // UUID.fromString throws IllegalArgumentException when deviceId is not a UUID; the id is read
    // back as its string form.
    sql"select device_id, credential_id from last_used_credentials where device_id = ${UUID.fromString(deviceId)}"
      .map(rs => LastUsedCredentials(rs.string("device_id"), rs.long("credential_id"))).list.apply()

  override def findCredentialsById(credentialsId: Seq[Long])(implicit session: DBSession = AutoSession): Seq[Credentials] =
    // An empty list returns at once, since PostgreSQL rejects an empty in () list.
    if (credentialsId.isEmpty) Seq()
    else sql"select * from credential where id in ($credentialsId) order by id".map(CredentialEntity(_)).list.apply().map(toCredentials)

  override def addLastUsedCredentials(deviceId: String, credentialId: Long)(implicit session: DBSession = AutoSession): Unit =
    sql"insert into last_used_credentials (device_id, credential_id) values (${UUID.fromString(deviceId)}, $credentialId)".update.apply()

  override def removeLastUsedCredentials(deviceId: String, credentialIds: Seq[Long])(implicit session: DBSession = AutoSession): Unit =
    // Same empty-list guard as findCredentialsById, so an empty list runs no SQL.
    if (credentialIds.nonEmpty) {
      sql"delete from last_used_credentials where device_id = ${UUID.fromString(deviceId)} and credential_id in ($credentialIds)".update.apply()
    }

  private def removeCredentialSet(credentialSet: CredentialSet)(implicit session: DBSession): CredentialSet =
    withinTx { implicit session =>
      // Sets passed here come from findCredentialSetBy*, whose toCredentialSet always fills id, so
      // get finds a value.
      val id = credentialSet.id.get
      // Children are deleted before parents: links, then credentials, then subnets, then the set
      // row.
      sql"delete from last_used_credentials where credential_id in (select id from credential where credential_set_id = $id)".update.apply()
      sql"delete from credential where credential_set_id = $id".update.apply()
      sql"delete from credential_set_subnet where credential_set_id = $id".update.apply()
      sql"delete from credential_set where id = $id".update.apply()
      credentialSet
    }

  private def insertCredentials(credentialSetId: Long, credentials: Credentials)(implicit session: DBSession): Long =
    // Any id already in the credentials object is ignored; the database generates the new row's
    // id.
    sql"""insert into credential (credential_set_id, credential_type, description, content)
          values ($credentialSetId, ${credentials.`type`}, ${credentials.description}, ${toContent(credentials)})""".updateAndReturnGeneratedKey("id").apply()

  private def insertSubnet(credentialSetId: Long, subnet: Subnet)(implicit session: DBSession): Long =
    sql"insert into credential_set_subnet (credential_set_id, subnet) values ($credentialSetId, ${subnet.getCidrSignature})".updateAndReturnGeneratedKey("id").apply()

  private def toCredentialSet(idAndName: (Long, String))(implicit session: DBSession): CredentialSet = {
    val (id, name) = idAndName
    // Credentials and subnets are each listed in id order, so a set reads back in insertion order.
    val credentials = sql"select * from credential where credential_set_id = $id order by id".map(CredentialEntity(_)).list.apply().map(toCredentials)
    val subnets = sql"select id, subnet from credential_set_subnet where credential_set_id = $id order by id"
      .map(rs => SubnetWithId(rs.long("id"), rs.string("subnet"))).list.apply()
    CredentialSet(Some(id), name, credentials, subnets)
  }

  /**
   * Not every credentials type keeps its id and description in this JSON, so the columns of the
   * same names are the ones read back.
   */
  private def toContent(credentials: Credentials): PGobject =
    // The credentials are encrypted, serialized compactly with CredentialsFormat and wrapped by
    // stringAsJson into the PGobject bound to the content column.
    stringAsJson(credentials.encrypted(encryption).toJson(CredentialsFormat).compactPrint)

  private def toCredentials(entity: CredentialEntity): Credentials = {
    val id = Some(entity.id)
    val description = entity.description
    // Decrypts the stored JSON, then copies id and description from the row onto the matching
    // credentials type; a type outside these seven cases throws MatchError.
    entity.content.parseJson.convertTo[Credentials](CredentialsFormat).decrypted(encryption) match {
      case c: SshUsernamePasswordCredentials => c.copy(id = id, description = description)
      case c: SshKeyCredentials => c.copy(id = id, description = description)
      case c: SnmpV1Credentials => c.copy(id = id, description = description)
      case c: SnmpV2cCredentials => c.copy(id = id, description = description)
      case c: SnmpV3Credentials => c.copy(id = id, description = description)
      case c: ApiKey => c.copy(id = id, description = description)
      case c: HttpBasicAuthentication => c.copy(id = id, description = description)
    }
  }
}
