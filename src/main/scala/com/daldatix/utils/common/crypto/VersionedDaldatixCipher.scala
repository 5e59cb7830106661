package com.daldatix.utils.common.crypto

import scala.util.Try

/**
 * A cipher of messages; version tells which one made a message.
 */
trait VersionedDaldatixCipher {

  def version: String

  def encrypt(message: String): Try[String]

  def decrypt(encrypted: String): Try[String]
}
