package com.daldatix.utils.common.crypto.v1

import com.daldatix.utils.common.crypto.VersionedDaldatixCipher
import com.daldatix.utils.common.filesystem.FileUtils

import scala.util.Try

/**
 * Daldatix Cipher V1:
 * - Compresses the message and then encrypts the message
 * - Compression: LZ4
 * - Symmetric/Asymmetric encryption: AES or RSA
 *
 * @param compressor A message compressor
 * @param encryptor A message encryptor
 */
class DaldatixCipherV1 private[v1](compressor: DaldatixCipherV1Compressor, encryptor: DaldatixCipherV1Encryptor) extends VersionedDaldatixCipher {

  /**
   * @inheritdoc
   */
  override def version: String = "1"

  /**
   * @inheritdoc
   */
  override def encrypt(message: String): Try[String] = {
    // Compression must come before encryption; decrypt undoes the two steps in the reverse order.
    compressor.compress(message)
      .flatMap(encryptor.encrypt)
  }

  /**
   * @inheritdoc
   */
  override def decrypt(encrypted: String): Try[String] = {
    // This is the exact reverse of encrypt, so both must change together or old messages stop
    // decrypting.
    encryptor.decrypt(encrypted)
      .flatMap(compressor.decompress)
  }
}

object DaldatixCipherV1 {
  /**
   * The byte width of a JVM Int.
   */
  private[v1] val INT_SIZE_IN_BYTES = 4

  private val DEFAULT_KEY_STORE_PATH = "crypto/v1/public.keystore"
  private val DEFAULT_KEY_STORE_ALIAS = "insight"
  private val DEFAULT_KEY_STORE_PASSWORD = "<KEY_STORE_PASSWORD>"

  /**
   * Initializes the cipher with the given [[DaldatixCipherV1Encryptor]]
   * @param encryptor the encryptor to be used
   * @return the initialized cipher
   */
  def apply(encryptor: DaldatixCipherV1Encryptor): DaldatixCipherV1 = {
    new DaldatixCipherV1(new DaldatixCipherV1Compressor(), encryptor)
  }

  /**
   * Initializes the cipher with a [[RsaDaldatixCipherV1Encryptor]]
   * @param encryptionKey a public key to encrypt with
   * @param decryptionKey a private key to decrypt with
   * @return the initialized cipher
   */
  def rsa(encryptionKey: Option[Array[Byte]], decryptionKey: Option[Array[Byte]]): DaldatixCipherV1 = {
    apply(DaldatixCipherV1Encryptor.rsa(encryptionKey, decryptionKey))
  }

  /**
   * Initializes the cipher with a [[JceksDaldatixCipherV1Encryptor]]
   * @param rawKeyStore the raw key store as bytes
   * @param alias the alias of the secret
   * @param password the key store password
   * @return the initialized cipher
   */
  def jks(rawKeyStore: Array[Byte], alias: String, password: String): DaldatixCipherV1 = {
    apply(DaldatixCipherV1Encryptor.jks(rawKeyStore, alias, password))
  }

  /**
   * Initializes the cipher with default arguments
   * @return the initialized cipher
   */
  def default(): DaldatixCipherV1 = {
    // Throws if the bundled key store can't be read, instead of returning a failed Try.
    val keyStore = FileUtils.readAllBytes(DEFAULT_KEY_STORE_PATH).get

    jks(keyStore, DEFAULT_KEY_STORE_ALIAS, DEFAULT_KEY_STORE_PASSWORD)
  }
}
