/*
 * Models the credentials the collector can hold for SSH, SNMP and HTTP access as a sealed
 * hierarchy of immutable case classes, each tagged by a type string from the Credentials object.
 * Each variant can return a copy of itself with its secret fields passed through a
 * SymmetricEncryption, either encrypted to Base64 or decrypted from it. The id and description are
 * never changed by these copies. Companion apply overloads fill in a None id or an empty
 * description. SNMPv3 construction takes enumeration values and stores their names as strings, so
 * they can be encrypted like the other fields.
 */
package com.daldatix.apidata.collector.clients

import com.daldatix.crypto.SymmetricEncryption

/**
 * Type tags returned by `type`, one for each of the seven case classes below.
 */
object Credentials {
  val SshUserPassword = "SSHUserPassword"
  val SshPublicKey = "SshPublicKey"

  val SNMPV1 = "SNMPV1"
  val SNMPV2c = "SNMPV2c"
  val SNMPV3 = "SNMPV3"

  val SimpleApiKey = "SimpleApiKey"
  val BasicAuthentication = "BasicAuthentication"
}

/**
 * Sealed, so every variant is in this file and matches over it can be checked for exhaustiveness.
 * Nothing here records whether fields currently hold cipher text, so the caller must track that
 * state; calling encrypted twice wraps each secret twice.
 */
sealed trait Credentials extends Product {
  val id: Option[Long]
  /**
   * Backticks are needed because type is a Scala keyword.
   */
  def `type`: String
  def description: String
  def encrypted(encrypter: SymmetricEncryption): Credentials
  def decrypted(decrypter: SymmetricEncryption): Credentials
}

/**
 * Protocol groupings; they add no members and serve only to narrow types and pattern matches.
 */
sealed trait SshCredentials extends Credentials

sealed trait SnmpCredentials extends Credentials

sealed trait HttpCredentials extends Credentials

/**
 * keepEncrypted is only copied across by encrypted and decrypted; nothing in this class reads it.
 */
case class SshUsernamePasswordCredentials(id: Option[Long],
                                          username: String,
                                          password: String,
                                          privilegedPass: Option[String],
                                          description: String,
                                          keepEncrypted: Boolean = false) extends SshCredentials {
  override def `type`: String = Credentials.SshUserPassword

  /**
   * Only password and the optional privileged password are encrypted, and username stays readable.
   * The return type is narrowed to SshCredentials, which an override may do.
   */
  override def encrypted(encrypter: SymmetricEncryption): SshCredentials = SshUsernamePasswordCredentials(
    id,
    username,
    encrypter.encryptToBase64(password),
    privilegedPass.map(encrypter.encryptToBase64),
    description,
    keepEncrypted
  )

  /**
   * A None privilegedPass stays None, so the optional secret round-trips unchanged.
   */
  override def decrypted(decrypter: SymmetricEncryption): SshCredentials = SshUsernamePasswordCredentials(
    id,
    username,
    decrypter.decryptBase64(password),
    privilegedPass.map(decrypter.decryptBase64),
    description,
    keepEncrypted
  )
}
object SshUsernamePasswordCredentials {
  /**
   * Builds with a None id; keepEncrypted takes its default of false.
   */
  def apply(username: String, password: String, privilegedPass: Option[String], description: String): SshUsernamePasswordCredentials =
    new SshUsernamePasswordCredentials(None, username, password, privilegedPass, description)

  def apply(username: String, password: String, privilegedPass: Option[String]): SshUsernamePasswordCredentials =
    // Delegates to the overload above with an empty description.
    SshUsernamePasswordCredentials(username, password, privilegedPass, "")
}

case class SshKeyCredentials(id: Option[Long], username: String, key: String, passphrase: String, privilegedPass: Option[String], description: String) extends SshCredentials {
  override def `type`: String = Credentials.SshPublicKey

  /**
   * Both key and passphrase are always passed to the encrypter, even when the passphrase is an
   * empty string.
   */
  override def encrypted(encrypter: SymmetricEncryption): SshKeyCredentials = SshKeyCredentials(
    id,
    username,
    encrypter.encryptToBase64(key),
    encrypter.encryptToBase64(passphrase),
    privilegedPass.map(encrypter.encryptToBase64),
    description
  )

  override def decrypted(decrypter: SymmetricEncryption): SshKeyCredentials = SshKeyCredentials(
    id,
    username,
    decrypter.decryptBase64(key),
    decrypter.decryptBase64(passphrase),
    privilegedPass.map(decrypter.decryptBase64),
    description
  )
}
object SshKeyCredentials {
  def apply(username: String, key: String, passphrase: String, privilegedPass: Option[String], description: String = ""):SshKeyCredentials = 
    new SshKeyCredentials(None, username, key, passphrase, privilegedPass, description)
}

case class SnmpV1Credentials(id: Option[Long], readCommunity: String, description: String) extends SnmpCredentials {
  override def `type`: String = Credentials.SNMPV1
  /**
   * For SNMPv1 only the read community string is treated as secret.
   */
  override def encrypted(encrypter: SymmetricEncryption): SnmpV1Credentials = SnmpV1Credentials(id, encrypter.encryptToBase64(readCommunity), description)
  override def decrypted(decrypter: SymmetricEncryption): SnmpV1Credentials = SnmpV1Credentials(id, decrypter.decryptBase64(readCommunity), description)
}
object SnmpV1Credentials {
  def apply(community: String, description: String = ""):SnmpV1Credentials = SnmpV1Credentials(None, community, description)
}

case class SnmpV2cCredentials(id: Option[Long], community: String, description: String) extends SnmpCredentials {
  override def `type`: String = Credentials.SNMPV2c
  override def encrypted(encrypter: SymmetricEncryption): SnmpV2cCredentials = SnmpV2cCredentials(id, encrypter.encryptToBase64(community), description)
  override def decrypted(decrypter: SymmetricEncryption): SnmpV2cCredentials = SnmpV2cCredentials(id, decrypter.decryptBase64(community), description)
}
object SnmpV2cCredentials {
  def apply(community: String, description: String = ""):SnmpV2cCredentials = SnmpV2cCredentials(None, community, description)

  /**
   * Overloads are told apart by the first argument: SnmpV2cCredentials(Some(1L), "public") picks
   * this one, while SnmpV2cCredentials("public", "core") picks the one above.
   */
  def apply(id: Option[Long], community: String):SnmpV2cCredentials = SnmpV2cCredentials(id, community, "")
}

case class SnmpV3Credentials(id: Option[Long], securityLevel: String, securityName: String,
                             authProtocol: Option[String], authPassphrase: Option[String],
                             privProtocol: Option[String], privPassphrase: Option[String],
                             description: String) extends SnmpCredentials {
  override def `type`: String = Credentials.SNMPV3
  /**
   * Unlike the other variants, this encrypts the security level, the security name and both
   * protocol names too, so after it only id and description stay readable.
   */
  override def encrypted(encrypter: SymmetricEncryption): SnmpV3Credentials = SnmpV3Credentials(
    id,
    encrypter.encryptToBase64(securityLevel),
    encrypter.encryptToBase64(securityName),
    authProtocol.map(encrypter.encryptToBase64),
    authPassphrase.map(encrypter.encryptToBase64),
    privProtocol.map(encrypter.encryptToBase64),
    privPassphrase.map(encrypter.encryptToBase64),
    description
  )

  override def decrypted(decrypter: SymmetricEncryption): SnmpV3Credentials = SnmpV3Credentials(
    id,
    decrypter.decryptBase64(securityLevel),
    decrypter.decryptBase64(securityName),
    authProtocol.map(decrypter.decryptBase64),
    authPassphrase.map(decrypter.decryptBase64),
    privProtocol.map(decrypter.decryptBase64),
    privPassphrase.map(decrypter.decryptBase64),
    description
  )
}
object SnmpV3Credentials {
  def apply(securityLevel: SecurityLevel.SecurityLevel, securityName: String,
            authProtocol: Option[AuthProtocol.AuthProtocol], authPassphrase: Option[String],
            privProtocol: Option[PrivacyProtocol.PrivacyProtocol], privPassphrase: Option[String],
            description: String = ""):SnmpV3Credentials =
    // Enumeration values are stored by name, for example AuthProtocol.SHA becomes "SHA". The
    // passphrases are copied as given.
    SnmpV3Credentials(None, securityLevel.toString, securityName, authProtocol.map(_.toString), authPassphrase,
      privProtocol.map(_.toString), privPassphrase, description)

  def apply(id: Option[Long],
            securityLevel: SecurityLevel.SecurityLevel, securityName: String,
            authProtocol: Option[AuthProtocol.AuthProtocol], authPassphrase: Option[String],
            privProtocol: Option[PrivacyProtocol.PrivacyProtocol], privPassphrase: Option[String]): SnmpV3Credentials =
    // Same conversion as above, but it keeps the given id and uses an empty description.
    SnmpV3Credentials(id, securityLevel.toString, securityName, authProtocol.map(_.toString), authPassphrase,
      privProtocol.map(_.toString), privPassphrase, "")

  object SecurityLevel extends Enumeration {
    type SecurityLevel = Value
    val NOAUTH_NOPRIV, AUTH_NOPRIV, AUTH_PRIV = Value
    /**
     * Unlike Enumeration.withName, which throws NoSuchElementException, this returns None for an
     * unknown name. The match is exact and case-sensitive, so "AUTH_PRIV" gives Some, but
     * "auth_priv" gives None. It can read back the strings the apply methods stored, once they are
     * decrypted.
     */
    def withNameOpt(s: String): Option[Value] = values.find(_.toString == s)
  }

  object AuthProtocol extends Enumeration {
    type AuthProtocol = Value
    val MD5, SHA = Value
    def withNameOpt(s: String): Option[Value] = values.find(_.toString == s)
  }

  object PrivacyProtocol extends Enumeration {
    type PrivacyProtocol = Value
    val DES, `3DES`, AES128, AES192, AES256 = Value
    def withNameOpt(s: String): Option[Value] = values.find(_.toString == s)
  }
}

case class ApiKey(id: Option[Long], key: String, description: String) extends HttpCredentials {
  override def `type`: String = Credentials.SimpleApiKey
  /**
   * Only the key is encrypted.
   */
  override def encrypted(encrypter: SymmetricEncryption): ApiKey = ApiKey(id, encrypter.encryptToBase64(key), description)
  override def decrypted(decrypter: SymmetricEncryption): ApiKey = ApiKey(id, decrypter.decryptBase64(key), description)
}
object ApiKey {
  /**
   * Builds with a None id and an optional description.
   */
  def apply(key: String, description: String = ""): ApiKey = ApiKey(None, key, description)
  def apply(id: Option[Long], key: String): ApiKey = ApiKey(id, key, "")
}

/**
 * keepEncrypted has no default here, so the companion overloads supply false.
 */
case class HttpBasicAuthentication(id: Option[Long], username: String, password: String, description: String, keepEncrypted: Boolean) extends HttpCredentials {
  override def `type`: String = Credentials.BasicAuthentication
  /**
   * The return type is widened to HttpCredentials, so a caller needs a match to reach username or
   * password on the result.
   */
  override def encrypted(encrypter: SymmetricEncryption): HttpCredentials = HttpBasicAuthentication(id, username, encrypter.encryptToBase64(password), description, keepEncrypted)
  override def decrypted(decrypter: SymmetricEncryption): HttpCredentials = HttpBasicAuthentication(id, username, decrypter.decryptBase64(password), description, keepEncrypted)
}
object HttpBasicAuthentication {
  /**
   * With named or positional arguments alone, this overload wins whenever the first argument is a
   * String rather than an Option[Long].
   */
  def apply(username: String, password: String, description: String = ""): HttpBasicAuthentication = HttpBasicAuthentication(None, username, password, description, false)

  def apply(id: Option[Long], username: String, password: String): HttpBasicAuthentication = HttpBasicAuthentication(id, username, password, "", false)
  /**
   * Same as the overload above but takes a description; keepEncrypted is again fixed to false.
   */
  def apply(id: Option[Long], username: String, password: String, description: String): HttpBasicAuthentication = HttpBasicAuthentication(id, username, password, description, false)
}
