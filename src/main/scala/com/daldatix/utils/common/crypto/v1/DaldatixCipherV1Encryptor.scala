/*
 * Encrypts messages with a random AES-128 key and protects that key with RSA. Each instance
 * generates one AES key when it is built, wraps it once with the RSA public key, and reuses both
 * for every encrypt call. encrypt returns Base64 of the IV, the wrapped-key length, the wrapped
 * key and the AES-CBC ciphertext, in that order; decrypt reads the same layout back, unwraps the
 * key with the RSA private key and decrypts. Instances come from raw encoded RSA keys or from a
 * JKS entry, and a missing key fails only the direction that needs it.
 */
package com.daldatix.utils.common.crypto.v1

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.security._
import java.security.spec.{PKCS8EncodedKeySpec, X509EncodedKeySpec}
import java.util.Base64
import javax.crypto._
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}

import scala.util.Try

private[v1] object DaldatixCipherV1Encryptor {

  /**
   * AES block size; decrypt reads exactly this many leading bytes as the IV that the CBC cipher
   * produced.
   */
  private val IV_SIZE = 16

  private val SYMMETRIC_KEY_ALGORITHM = "AES"
  private val SYMMETRIC_KEY_SIZE = 128

  private val RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding"
  private val AES_TRANSFORMATION = "AES/CBC/PKCS5Padding"

  /**
   * The encryption key must be X.509-encoded and the decryption key PKCS#8-encoded; None is
   * accepted and only makes the matching call return a Failure later.
   */
  def rsa(encryptionKey: Option[Array[Byte]], decryptionKey: Option[Array[Byte]]): DaldatixCipherV1Encryptor = {
    val keyFactory = KeyFactory.getInstance("RSA")

    new DaldatixCipherV1Encryptor(
      asymmetricEncKey = encryptionKey.map(key => keyFactory.generatePublic(new X509EncodedKeySpec(key))),
      asymmetricDecKey = decryptionKey.map(key => keyFactory.generatePrivate(new PKCS8EncodedKeySpec(key)))
    )
  }

  /**
   * The one password opens both the store and the private-key entry under the alias.
   */
  def jks(rawKeyStore: Array[Byte], alias: String, password: String): DaldatixCipherV1Encryptor = {
    val keyStore = KeyStore.getInstance("JKS")
    keyStore.load(new ByteArrayInputStream(rawKeyStore), password.toCharArray)

    val publicKey = keyStore.getCertificate(alias).getPublicKey
    val privateKey = keyStore.getKey(alias, password.toCharArray).asInstanceOf[PrivateKey]

    new DaldatixCipherV1Encryptor(Option(publicKey), Option(privateKey))
  }

  private[v1] implicit class ByteBufferHelper(buffer: ByteBuffer) {

    /**
     * Reads length bytes from the current position and advances it; if fewer remain, ByteBuffer
     * throws, which decrypt's Try turns into a Failure.
     */
    def getBytes(length: Int): Array[Byte] = {
      val array = Array.ofDim[Byte](length)
      buffer.get(array)

      array
    }
  }

}

/**
  * Symmetric (AES) encryption combined with asymmetric cipher
  *
  * @param asymmetricEncKey asymmetric key for encryption public key
  * @param asymmetricDecKey asymmetric key for decryption private key
  */
private[v1] class DaldatixCipherV1Encryptor(asymmetricEncKey: Option[PublicKey],
                                          asymmetricDecKey: Option[PrivateKey]) {

  import DaldatixCipherV1Encryptor._

  /**
   * Created once per instance, so every message from one encryptor shares this key and its wrapped
   * form; only the IV changes.
   */
  private val symmetricEncKey: SecretKey = {
    val gen = KeyGenerator.getInstance(SYMMETRIC_KEY_ALGORITHM)
    gen.init(SYMMETRIC_KEY_SIZE)
    gen.generateKey()
  }

  private val encryptedSymmetricEncKey: Option[Array[Byte]] = asymmetricEncKey.map { key =>
    getCipher(RSA_TRANSFORMATION, Cipher.ENCRYPT_MODE, key)
      .doFinal(symmetricEncKey.getEncoded)
  }

  /**
   * Written big-endian, ByteBuffer's default, so decrypt's getInt reads it back. A 2048-bit RSA
   * key wraps to 256 bytes.
   */
  private val encryptedSymmetricEncKeySize: Option[Array[Byte]] = encryptedSymmetricEncKey.map(key => {
    ByteBuffer
      .allocate(DaldatixCipherV1.INT_SIZE_IN_BYTES)
      .putInt(key.length)
      .array()
  })

  def encrypt(message: Array[Byte]): Try[String] = Try {
    // Both values derive from asymmetricEncKey, so they are either both present or both absent.
    val (encryptedKey, encryptedKeySize) = (for {
      encryptedKey <- encryptedSymmetricEncKey
      encryptedKeySize <- encryptedSymmetricEncKeySize
    } yield (encryptedKey, encryptedKeySize)).getOrElse(throw new UnsupportedOperationException("Cannot encrypt symmetric key since asymmetric key is not found"))

    // No IV is supplied, so the cipher generates a random one, which is why it is written into the
    // output.
    val cipher = getCipher(AES_TRANSFORMATION, Cipher.ENCRYPT_MODE, symmetricEncKey)
    val encrypted = cipher.doFinal(message)

    val out = new java.io.ByteArrayOutputStream()
    out.write(cipher.getIV)
    out.write(encryptedKeySize)
    out.write(encryptedKey)
    out.write(encrypted)

    Base64.getEncoder.encodeToString(out.toByteArray)
  }

  def decrypt(encrypted: String): Try[Array[Byte]] = Try {
    def decryptSymmetricKey(encryptedKey: Array[Byte]): SecretKey = {
      val asymmetricKey = asymmetricDecKey.getOrElse(throw new UnsupportedOperationException("Cannot decrypt symmetric key since asymmetric key is not found"))

      val raw = getCipher(RSA_TRANSFORMATION, Cipher.DECRYPT_MODE, asymmetricKey)
        .doFinal(encryptedKey)

      new SecretKeySpec(raw, SYMMETRIC_KEY_ALGORITHM)
    }

    val base64decoded = Base64.getDecoder.decode(encrypted)
    val buffer = ByteBuffer.wrap(base64decoded)

    // These reads must follow the exact order of encrypt's writes.
    val iv = buffer.getBytes(IV_SIZE)
    val encryptedKeyLength = buffer.getInt
    val encryptedSymmetricKey = buffer.getBytes(encryptedKeyLength)
    val encryptedMessage = buffer.getBytes(buffer.remaining())

    val symmetricKey = decryptSymmetricKey(encryptedSymmetricKey)

    getCipher(AES_TRANSFORMATION, Cipher.DECRYPT_MODE, symmetricKey, Some(iv))
      .doFinal(encryptedMessage)
  }

  /**
   * Pass an IV only when decrypting; encryption leaves IV generation to the cipher.
   */
  private def getCipher(transformation: String, mode: Int, key: Key, iv: Option[Array[Byte]] = None): Cipher = {
    val cipher = Cipher.getInstance(transformation)
    iv match {
      case Some(iv) => cipher.init(mode, key, new IvParameterSpec(iv))
      case None => cipher.init(mode, key)
    }

    cipher
  }

}
