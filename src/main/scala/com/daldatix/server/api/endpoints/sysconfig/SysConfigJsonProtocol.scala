/*
 * Defines implicit spray-json formats for system configuration, partial configuration, timezone,
 * early-symptom settings and their patch payload, built on top of the auto-triage trigger type
 * protocol. Server resource monitor metrics get a hand-written format with explicit snake-case
 * keys.
 */
package com.daldatix.server.api.endpoints.sysconfig

import com.daldatix.server.automation.AutoTriageTriggerTypeJsonProtocol
import com.daldatix.server.configuration.ConfigurationService.{EarlySymptomConfig, SysConfigDataType, SysConfigPartialDataType, SysTimezone}
import com.daldatix.server.monitor.ServerResourceMonitorMetrics
import spray.json._

trait SysConfigJsonProtocol extends AutoTriageTriggerTypeJsonProtocol {

  implicit val sysConfigPartialFormat = jsonFormat9(SysConfigPartialDataType.apply)

  implicit val sysConfigFormat = jsonFormat12(SysConfigDataType.apply)

  implicit val sysTimezoneFormat = jsonFormat3(SysTimezone.apply)

  implicit val sysEarlySymptomFormat = jsonFormat2(EarlySymptomConfig.apply)

  implicit val patchEarlySymptomFormat = jsonFormat2(PatchEarlySymptom.apply)

  /**
   * Declared as an implicit object, so spray-json finds it wherever a RootJsonFormat for these
   * metrics is required.
   */
  implicit object serverResourceMonitorMetricsFormat extends RootJsonFormat[ServerResourceMonitorMetrics] {
    /**
     * Every key is always written: a None becomes JsNull instead of dropping the key. For example,
     * cpuUsagePercent None gives "cpu_usage_percent": null, while Some(42.5) gives 42.5.
     */
    override def write(metric: ServerResourceMonitorMetrics): JsValue = {
      JsObject(
        ("cpu_usage_percent", metric.cpuUsagePercent.map(JsNumber(_)).getOrElse(JsNull)),
        ("memory_usage_percent", metric.memoryUsagePercent.map(JsNumber(_)).getOrElse(JsNull)),
        ("disk_usage_percent", metric.diskUsagePercent.map(JsNumber(_)).getOrElse(JsNull)),
        ("disk_available_gb", metric.diskAvailableGb.map(JsNumber(_)).getOrElse(JsNull)),
        ("is_dns_configured", metric.isDnsConfigured.map(JsBoolean(_)).getOrElse(JsNull)),
        ("is_ntp_configured", metric.isNtpConfigured.map(JsBoolean(_)).getOrElse(JsNull))
      )
    }

    override def read(json: JsValue): ServerResourceMonitorMetrics = ???
  }
}
