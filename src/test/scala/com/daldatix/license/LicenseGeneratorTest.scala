/*
 * Runs LicenseGenerator's command-line main with a fresh RSA key pair. It then checks that
 * LicenseManager reads back the customer name, the uid carried in the challenge, the device count
 * and the type. Flipping one bit of the written file must make reading it throw LicenseException.
 */
package com.daldatix.license

import java.io.FileInputStream
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.util.{Base64, UUID}

import javax.crypto.Cipher
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

class LicenseGeneratorTest {
  private val temporaryFolder = new TemporaryFolder()

  @Rule
  def folder: TemporaryFolder = temporaryFolder

  @Test
  def generatedLicenseVerifiesAndAChangedByteIsRefused(): Unit = {
    val dir = temporaryFolder.getRoot.toPath
    val keyPair = { val generator = KeyPairGenerator.getInstance("RSA"); generator.initialize(2048); generator.generateKeyPair() }
    val publicKeyFile = Files.write(dir.resolve("public.der"), keyPair.getPublic.getEncoded)
    val privateKeyFile = Files.write(dir.resolve("private.der"), keyPair.getPrivate.getEncoded)
    val licenseFile = dir.resolve("daldatix.license").toFile

    // the challenge code a server shows: its customer uid encrypted with the public key
    val customerUid = UUID.randomUUID().toString
    // With PKCS#1 padding a 2048-bit key can encrypt up to 245 bytes, and a 36-character UUID
    // string easily fits.
    val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
    cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic)
    val challenge = Base64.getEncoder.encodeToString(cipher.doFinal(customerUid.getBytes("UTF-8")))

    // The last argument, with no flag, is where the license file is written.
    LicenseGenerator.main(Array("-publicKey", publicKeyFile.toString, "-privateKey", privateKeyFile.toString,
      "-customerName", "ACME", "-challenge", challenge, "-devices", "25", "-licenseType", "standard",
      "-expirationDate", "2099/12/31", licenseFile.getPath))

    val licenseManager = new LicenseManager(new FileInputStream(publicKeyFile.toFile), null)
    val license = licenseManager.readLicenseFromFile(licenseFile)
    assertEquals("ACME", license.getProperty(License.CUSTOMER_NAME))
    assertEquals(customerUid, license.getProperty(License.CUSTOMER_UID))
    assertEquals("25", license.getProperty(License.STANDARD_DEVICE_COUNT))
    assertEquals(LicenseType.STANDARD, license.getLicenseType)

    val bytes = Files.readAllBytes(licenseFile.toPath)
    // XOR with 1 flips the lowest bit of the middle byte, so the file keeps its length and only
    // its content differs.
    bytes(bytes.length / 2) = (bytes(bytes.length / 2) ^ 1).toByte
    Files.write(licenseFile.toPath, bytes)
    try {
      licenseManager.readLicenseFromFile(licenseFile)
      fail("a changed license was accepted")
    } catch {
      case _: LicenseException => // refused
    }
  }
}
