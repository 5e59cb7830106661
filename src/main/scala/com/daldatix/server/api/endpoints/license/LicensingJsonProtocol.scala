/*
 * Serialises licensing data to JSON. The License format writes stored properties, the expiration
 * as a UTC ISO date-time, and two values computed against the current clock on every write. read
 * rebuilds a License through its builder from the first six fields and ignores the two computed
 * ones. DeviceType is written and read by enum name, and the device summary and challenge case
 * classes get derived formats.
 */
package com.daldatix.server.api.endpoints.license

import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.license.{License, LicenseType}
import com.daldatix.server.license.DeviceType.DeviceType
import com.daldatix.server.license.{DeviceSummery, DeviceType}
import spray.json.{JsBoolean, _}

trait LicensingJsonProtocol extends JsonProtocol {

  /**
   * The key constants are shared by write and read, so both directions always use the same field
   * names.
   */
  implicit val licenseFormat = new RootJsonFormat[License] {
    private val LICENSE_TYPE = "license_type"
    private val CUSTOMER_NAME = "customer_name"
    private val CUSTOMER_UID = "customer_uid"
    private val LICENSE_EXPIRATION = "expiration_date"
    private val NUMBER_OF_STANDARD_DEVICES = "standard_devices_count"
    private val NUMBER_OF_SPECIAL_DEVICES = "special_devices_count"
    private val HAS_EXPIRED = "has_expired"
    private val EXPIRATION_IN_DAYS = "expiration_in_days"

    override def write(obj: License): JsValue = {

      // The license type's enum name is lower-cased and capitalised, so a name ABC becomes Abc;
      // read upper-cases it back before LicenseType.valueOf.
      JsObject(
        LICENSE_TYPE -> JsString(obj.getLicenseType().name().toLowerCase.capitalize),
        CUSTOMER_NAME -> JsString(obj.getProperty("customerName")),
        CUSTOMER_UID -> JsString(obj.getProperty("customerUid")),
        LICENSE_EXPIRATION -> JsString( {
          import java.time.ZoneOffset
          import java.time.format.DateTimeFormatter
          // The UTC offset prints as a trailing Z, as in 2030-01-01T00:00:00Z. Fractional seconds
          // appear only when they are non-zero.
          obj.getExpiration.toInstant.atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_DATE_TIME)
        }),
        NUMBER_OF_STANDARD_DEVICES -> JsNumber(obj.getProperty("simpleDeviceCount")),
        NUMBER_OF_SPECIAL_DEVICES -> JsNumber(obj.getProperty("numberOfSpecialDevices")),
        HAS_EXPIRED -> JsBoolean(java.time.Instant.now().isAfter(obj.getExpiration().toInstant)),
        EXPIRATION_IN_DAYS -> JsNumber(java.time.Duration.between(java.time.Instant.now(), obj.getExpiration().toInstant).toDays)

      )

    }

    override def read(json: JsValue): License = {
      // getFields returns values in the requested order and drops missing keys, so a missing or
      // wrongly typed field fails this pattern with a MatchError.
      val Seq(
      JsString(licenseType),
      JsString(customerName),
      JsString(customerUid),
      JsString(licenseExpiration),
      JsNumber(numberOfStandardDevices),
      JsNumber(numberOfSpecialDevices),
      _,
      _
      ) = json.asJsObject.getFields(LICENSE_TYPE, CUSTOMER_NAME, CUSTOMER_UID, LICENSE_EXPIRATION, NUMBER_OF_STANDARD_DEVICES, NUMBER_OF_SPECIAL_DEVICES, HAS_EXPIRED, EXPIRATION_IN_DAYS)

      import java.text.SimpleDateFormat
      val format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
      import java.util.TimeZone
      // Set an instance of UTC TimeZone
      val utc = TimeZone.getTimeZone("UTC")
      // The pattern matches Z as a literal rather than as a zone, so without this zone the time
      // would be parsed in the JVM default zone.
      format.setTimeZone(utc)
    val dateExp = format.parse(licenseExpiration)
      // The device counts come from JSON numbers and are narrowed to Int with intValue.
      License
        .builder
        .customerName(customerName)
        .customerUid(customerUid)
        .licenseExpiration(dateExp)
        .numberOfSimpleDevices(numberOfStandardDevices.intValue())
        .numberOfSpecialDevices(numberOfSpecialDevices.intValue())
        .licenseType(LicenseType.valueOf(licenseType.toUpperCase()))
        .build()

    }
  }

  implicit object DeviceTypeFormat extends RootJsonFormat[DeviceType] {

    override def write(obj: DeviceType): JsValue = JsString(obj.toString)

    override def read(json: JsValue): DeviceType = json match {
      // An unknown name makes withName throw, and a non-string value raises a MatchError.
      case JsString(text) => DeviceType.withName(text)
    }
  }

  /**
   * Derived formats map the case class fields, in declaration order, to JSON keys of the same
   * names.
   */
  implicit val deviceSummaryFormat = jsonFormat3(DeviceSummery)
  implicit val licenseChallengeFormat = jsonFormat5(LicenseWithChallenge)
}
