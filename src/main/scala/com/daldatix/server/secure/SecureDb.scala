/*
 * Keeps passwords in the passwords table as Base64 AES ciphertext under random UUID keys, using
 * scalikejdbc with an implicit session that defaults to AutoSession. setPassword encrypts and
 * inserts, returning the key string that getPassword and removePassword later parse back into a
 * UUID; the Password companion maps rows into the case class.
 */
package com.daldatix.server.secure

import java.util.UUID

import com.daldatix.crypto.AesEncryptionUtil
import com.daldatix.server.db.PostgresqlExtensions
import scalikejdbc._

/**
 * Stores passwords AES-encrypted in the passwords table, keyed by a random UUID.
 */
class SecureDb extends PostgresqlExtensions  {
  // key for the AES encryption of stored passwords
  val EncryptionKey = "ENCRYPTION_KEY_PLACEHOLDER"

  /**
   * Lazy, so the cipher is built on first encrypt or decrypt, not at construction.
   */
  lazy val enc = new AesEncryptionUtil(EncryptionKey)

  val p = Password.syntax("p")

  /**
   * A malformed passKey makes UUID.fromString throw before any query runs; an unknown key yields
   * None.
   */
  def getPassword(passKey: String)(implicit session: DBSession = AutoSession): Option[String] = {
    val password = withSQL {
      select.from(Password as p).where.eq(p.id, UUID.fromString(passKey))
    }.map(Password(p)).single.apply()
    password.map(pass => enc.decryptBase64(pass.crypt))
  }

  def setPassword(password: String)(implicit session: DBSession = AutoSession): Password = {
    val passKey = UUID.randomUUID()
    val encrypted = enc.encryptToBase64(password)
    withSQL {
      insert.into(Password).values(passKey, encrypted)
    }.update.apply()
    // The returned crypt field is the ciphertext, not the plaintext password.
    Password(passKey.toString, encrypted)
  }

  def removePassword(passKey: String)(implicit session: DBSession = AutoSession): Unit = {
    withSQL {
      delete.from(Password as p).where.eq(p.id, UUID.fromString(passKey))
    }.execute.apply()
  }

  def size(implicit session: DBSession = AutoSession): Int = {
    withSQL {
      // A COUNT query returns a single row, so getOrElse(0) is only a fallback.
      select(sqls.count(sqls.distinct(p.id))).from(Password as p)
    }.map(rs => rs.int(1)).single.apply().getOrElse(0)
  }
}

case class Password(id: String, crypt: String)

object Password extends SQLSyntaxSupport[Password] {
  override def tableName = "passwords"
  def apply(p: SyntaxProvider[Password])(rs: WrappedResultSet): Password = apply(p.resultName)(rs)
  def apply(p: ResultName[Password])(rs: WrappedResultSet): Password = new Password(rs.string(p.id), rs.string(p.crypt))
}
