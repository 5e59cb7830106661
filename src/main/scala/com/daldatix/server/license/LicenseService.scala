package com.daldatix.server.license

import java.io.{ByteArrayInputStream, File}
import java.nio.charset.StandardCharsets
import java.util.{Date, Properties}

import akka.actor.ActorSelection
import com.daldatix.license.{License, LicenseException, LicenseManager}
import com.daldatix.server.devices.dao.DevicesDao
import com.daldatix.server.insight.InsightLicenseData
import com.daldatix.server.license.DeviceType.DeviceType
import com.daldatix.server.sensor.db.SecureStore
import com.daldatix.utils.common.insight.InsightsLogger
import com.typesafe.scalalogging.StrictLogging

import scala.collection.JavaConverters._

/**
 * Keeps the installed license and this installation's uid in the secure store. An uploaded
 * license is accepted only when LicenseManager verifies it with the public key and it was issued
 * for this installation's uid, which the challenge code carries.
 */
class LicenseService(secureStore: SecureStore, devicesDao: DevicesDao, licenseManager: LicenseManager,
                     licenseEnforcerActor: ActorSelection, insightsLogger: InsightsLogger) extends StrictLogging {

  import LicenseService._

  def getLicenseInfo: Option[License] = {
    if (secureStore.containsKey(LICENSE_KEY)) {
      val properties = new Properties()
      properties.load(new ByteArrayInputStream(secureStore.getSecureObject(LICENSE_KEY, OBJECT_PASSWORD)))
      val license = new License()
      properties.stringPropertyNames().asScala.foreach(key => license.setProperty(key, properties.getProperty(key)))
      Some(license)
    } else None
  }

  /**
   * Installs a license file, after it is verified to be signed for this installation.
   */
  def updateLicenseData(file: File): Unit = {
    val license = licenseManager.readLicenseFromFile(file)
    if (!uid.replace("-", "").equalsIgnoreCase(Option(license.getProperty(License.CUSTOMER_UID)).getOrElse("").replace("-", ""))) {
      throw new LicenseException("The license was not issued for this installation")
    }
    updateLicenseData(license)
  }

  def updateLicenseData(license: License): Unit = {
    secureStore.setSecureObject(LICENSE_KEY, OBJECT_PASSWORD, license.serialize())
    logger.info("License updated: {}", license.getProperties)
    insightsLogger.append(InsightLicenseData.updated(license))
    // check the new license now rather than at the next scheduled check
    licenseEnforcerActor ! LicenseEnforcerActor.EnforceLicense(reSchedule = false)
  }

  /**
   * This installation's uid encrypted with the public key, which the license generator decrypts
   * with the private key; without the public key, the uid itself.
   */
  def generateChallengeCode: String = licenseManager.encryptChallengeCode(uid)

  def maximumAllowedDevices: Int = licenseCount(License.STANDARD_DEVICE_COUNT)

  def maximumAllowedSpecialDevices: Int = licenseCount(License.SPECIAL_DEVICE_COUNT)

  def currentMonitoredDevices: Int = getDevicesSummery.count(_.deviceType == DeviceType.Standard)

  def currentSpecialDevices: Int = getDevicesSummery.count(_.deviceType == DeviceType.Special)

  /**
   * Without a license, or with no readable expiration date, the license counts as long expired.
   */
  def currentLicenseExpirationDate: Date = getLicenseInfo.flatMap(license => Option(license.getExpiration)).getOrElse(new Date(0))

  /**
   * The devices that count against the license: those with monitoring enabled, each as a standard
   * device.
   */
  def getDevicesSummery: Seq[DeviceSummery] =
    devicesDao.findAll().filter(_.monitoringEnabled).map(device => DeviceSummery(device.id, device.name, DeviceType.Standard))

  private def licenseCount(property: String): Int =
    getLicenseInfo.flatMap(license => Option(license.getProperty(property))).map(_.toInt).getOrElse(0)

  private def uid: String = {
    if (!secureStore.containsKey(UID_KEY)) {
      secureStore.setSecureObject(UID_KEY, OBJECT_PASSWORD, secureStore.generateUid().getBytes(StandardCharsets.UTF_8))
    }
    new String(secureStore.getSecureObject(UID_KEY, OBJECT_PASSWORD), StandardCharsets.UTF_8)
  }
}

object LicenseService {
  private val LICENSE_KEY = "daldatix-license"
  private val UID_KEY = "daldatix-uid"
  private val OBJECT_PASSWORD = "daldatix-license"
}

/**
 * A device that counts against the license, and which of the license's counts it uses.
 */
case class DeviceSummery(id: String, name: String, deviceType: DeviceType)

object DeviceType extends Enumeration {
  type DeviceType = Value
  val Standard, Special = Value
}
