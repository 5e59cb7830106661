/*
 * Checks that AesEncryptionUtil round-trips a string through Base64 with the same passphrase, and
 * that another passphrase does not give the secret back.
 */
package com.daldatix.crypto

import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class AesEncryptionUtilTest {
  @Test
  def secretIsReadBackOnlyWithTheKeyItWasWrittenWith(): Unit = {
    val secret = "s3cret community"
    val encrypted = new AesEncryptionUtil("passphrase").encryptToBase64(secret)

    assertNotEquals(secret, encrypted)
    assertEquals(secret, new AesEncryptionUtil("passphrase").decryptBase64(encrypted))
    // Wrapping both sides in Try makes a thrown exception and a wrong string fail the same way.
    assertNotEquals(Try(secret), Try(new AesEncryptionUtil("other").decryptBase64(encrypted)))
  }
}
