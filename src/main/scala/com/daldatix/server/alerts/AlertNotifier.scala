/*
 * Sends one alert result out to a customer's notification channels: email, SNMP and syslog, plus a
 * call to the integration service. sendAlertNotification is the entry point. It skips
 * early-symptom alerts and results with no events, looks up the device, and calls the private
 * senders. Each sender hands its work to a Future on the global pool, where a failure during the
 * work is logged instead of returned. Email is gated by smtpOn and the alert settings, SNMP only
 * by the settings, and syslog only by syslogOn.
 */
package com.daldatix.server.alerts

import com.daldatix.server.api.{ CognitoRestClient, DeviceInfo, IntegrationServiceRestClient }
import com.daldatix.server.channels.ChannelService
import com.daldatix.server.channels.syslog.{ StructuredData, _ }
import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.devices.DeviceService
import com.daldatix.server.rules.manager.alerts.AlertResult
import com.daldatix.server.sensor.logic.{ EmailWork, SnmpSendingWork }
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.{ AlertEvent, AlertEventCode, AlertModel, AlertSeverity }
import com.daldatix.server.work.Work
import org.slf4j.LoggerFactory

import scala.concurrent.{ ExecutionContext, ExecutionContextExecutor, Future }

class AlertNotifier(
    customerId: String,
    cognitoClient: CognitoRestClient,
    channelService: ChannelService,
    deviceService: DeviceService,
    integrationService: IntegrationServiceRestClient,
    sendEmailOnResolve: Boolean,
    smtpOn: Boolean,
    syslogOn: Boolean) {

  /**
   * All sends run on the global pool, and sendAlertNotification returns before they finish, so a
   * caller cannot wait on delivery.
   */
  private implicit val ec: ExecutionContextExecutor = ExecutionContext.global
  private val logger = LoggerFactory.getLogger(classOf[AlertNotifier])

  /**
   * These event codes trigger email, SNMP and syslog. Results with other codes still reach the
   * integration call.
   */
  val actionsRequiresNotification = Set(AlertEventCode.AlertCreated, AlertEventCode.AlertItemAdded, AlertEventCode.AlertResolved)

  def sendAlertNotification(alertSettings: AlertNotificationSettings, alertResult: AlertResult, alertModel: AlertModel): Unit = {

    // notify only if the alert has any events and the alert is not an early symptom
    if (alertResult.alertEvents.nonEmpty &&
      !alertModel.earlySymptom) {

      val deviceId = alertModel.associatedDeviceId
      deviceService.findDeviceById(deviceId) match {
        case Some(device) =>
          // Example: if every event in the result has a code outside actionsRequiresNotification,
          // email, SNMP and syslog are skipped, but the integration service is still called.
          if (alertResult.alertEvents.exists(x => actionsRequiresNotification.contains(x.alertEventCode))) {
            if (smtpOn && alertSettings.isEmail && shouldEmail(alertResult.alertEvents)) {
              sendEmail(device.name, alertModel)
            }

            if (alertSettings.isSnmp) {
              sendSnmp(device.name, device.ipAddress, alertModel)
            }

            if (syslogOn) {
              sendSyslog(alertModel)
            }
          }

          // regardless of the alert events, call the integration
          logger.debug(s"send integration call to alertId ${alertResult.alertId} for device id $deviceId")
          // The device address is passed as the text from getHostAddress, not as an InetAddress.
          integrationService.sendAlert(DeviceInfo(device.name, device.ipAddress.getHostAddress), alertResult, alertSettings, alertModel)
        // A missing device drops every notification for this alert, including the integration
        // call, and only logs an error.
        case _ => logger.error(s"Could not find name for device id $deviceId")
      }
    }
  }

  /**
   * Example: events [AlertResolved, AlertResolved] with sendEmailOnResolve false give false, and
   * adding one AlertCreated makes the result true.
   */
  private def shouldEmail(alertEvents: Seq[AlertEvent]): Boolean = {
    // If any non resolved event exists, an email should be sent.
    // Otherwise all events are resolves, therefore an email should only be sent if configured to do so.
    alertEvents.exists {
      _.alertEventCode != AlertEventCode.AlertResolved
    } || sendEmailOnResolve
  }

  private def sendEmail(deviceName: String, alert: AlertModel): Unit = {
    // The try catches exceptions thrown while building the work on the calling thread. The recover
    // catches what run throws on the pool.
    try {
      logger.info(s"Adding email work on the IMMEDIATE ")

      val emailPreparationWork: Work = new EmailWork(deviceName, alert, customerId, cognitoClient, channelService)
      Future {
        emailPreparationWork.run()
      } recover {
        case t: Throwable =>
          logger.error(s"Failed to send email for device '$deviceName', alert '${alert.id}'", t)
      }
    } catch {
      case e: Exception =>
        logger.error(s"Error while sending email, none server specific.", e)
    }
  }

  private def sendSnmp(deviceName: String, deviceIp: java.net.InetAddress, alert: AlertModel): Unit = {
    logger.info(s"Adding SNMP work, device:'$deviceName', alertId:'${alert.alertId}'")

    val snmpSendingWork: Work = new SnmpSendingWork(deviceName, deviceIp, alert)
    Future {
      snmpSendingWork.run()
    } recover {
      case t: Throwable =>
        logger.error(s"Failed to send SNMP for device '$deviceName', alert '${alert.id}'", t)
    }
  }

  private def sendSyslog(alert: AlertModel): Unit = {
    // The rule id is appended to the syslog msgid only when ruleUniqueId is nonEmpty.
    val msgId = if (alert.ruleUniqueId.nonEmpty) s"ALERT CREATED - ${alert.ruleUniqueId}" else "ALERT CREATED"
    val APP_NAME = "daldatix"

    // Only syslog channels with logAlerts set receive a message, one for each host address the
    // channel has. The device is looked up again for each channel, and nothing is sent if it is
    // not found.
    this.channelService.getAllChannels(SyslogChannel.ChannelType).map(new SyslogChannel(_))
      .filter(_.logAlerts).foreach {
        channel =>
          channel.hostAddress.foreach {
            hostAddress =>
              deviceService.findDeviceById(alert.associatedDeviceId).foreach { device =>
                // A new client is created for each channel and host, and the Future below owns it
                // until close.
                val syslogClient = new SyslogClient(hostAddress)
                // A failure while logging to syslog is logged by the recover below; the client's
                // socket is closed either way.
                Future {
                  try syslogClient.log(
                    facility = channel.facility,
                    severity = alert.severity match {
                      case AlertSeverity.CRITICAL => Severity.CRITICAL
                      case AlertSeverity.ERROR => Severity.ERROR
                      case AlertSeverity.INFO => Severity.INFO
                      case AlertSeverity.WARN => Severity.WARNING
                    },
                    appName = APP_NAME,
                    msgid = msgId,
                    data = new StructuredData(),
                    msg = s"Alert ID: ${alert.alertId.get}, Associated Device: ${device.name}, IP Address: ${device.ipAddress.getHostAddress}, Alert Headline: ${alert.fullHeadline}"
                  ) finally syslogClient.close()
                } recover {
                  case t: Throwable =>
                    logger.error(s"Failed to send syslog for device '${device.name}', alert '${alert.id}'", t)
                }
              }
          }
      }
  }
}
