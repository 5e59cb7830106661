/*
 * Sends one SNMP trap for an alert through the shared trap sender singleton. The constructor
 * copies the alert's description, headline, severity and policy item id out of one wrapper, and
 * keeps a second wrapper for the reads made later. run reports a resolved alert as a status
 * update. For an open alert it sends a new-alert trap with a shortened description, a console
 * link, the included item names and the device's display name and address.
 */
package com.daldatix.server.sensor.logic;

import com.daldatix.server.sensor.models.managementprocess.alerts.AlertModelWrapper;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertItem;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertModel;
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity;
import com.daldatix.server.sensor.snmp.exception.DaldatixException;
import com.daldatix.server.sensor.snmp.server.DaldatixTrapSingletonClass;
import com.daldatix.server.work.Work;

import java.net.InetAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnmpSendingWork implements Work {

	private static final Logger logger = LoggerFactory.getLogger(SnmpSendingWork.class);

	private final InetAddress deviceIpAddress;

	private final String description;
	private final AlertModelWrapper finalRetval;
	private final String headline;
	private final String deviceName;
	private final AlertSeverity alertSeverity;
	private final String alertIdentifier;



	/**
	 * Initialize a new SnmpSendingWork.
	 */
	public SnmpSendingWork(String deviceName, InetAddress deviceIp, AlertModel alertModel) {
		AlertModelWrapper javaAlert = new AlertModelWrapper(alertModel);

		this.description = javaAlert.getDescription();
		this.finalRetval = new AlertModelWrapper(alertModel);
		this.headline = javaAlert.getHeadline();
		this.alertSeverity = javaAlert.getAlertSeverity();
		this.deviceName = deviceName;
		this.alertIdentifier = javaAlert.getAssociatedAutomationPolicyItemId();
		this.deviceIpAddress = deviceIp;
	}

	@Override
	public void run() {
		try {
			// Descriptions of 400 characters or more are cut to 397 plus "...", so 500 characters
			// become exactly 400; shorter ones pass unchanged. The link appended below comes after
			// this cut and is not counted in it.
			String snmpDescription = this.description.length() < 400 ? this.description
					: this.description.substring(0, 397) + "..."; // cut it to
																	// 397 chars,
																	// just to
																	// be in
																	// range
			logger.info("Sending SNMP trap with headline: " + this.headline);

			// add the link to the alert
			String alertUrl = "";
			if (null != this.finalRetval) {
				// The link is built from the whole wrapped alert and joined to the description
				// after a blank line.
				alertUrl = TemplateHelpers.generateWebConsoleLinkToAlert(this.finalRetval);
				snmpDescription += "\n\nTo access the alert directly use this link: " + alertUrl;

			}

			String[] itemNames;
			if (null != this.finalRetval) {
				// Names of all included items, taken from the flattened item lists.
				List<AlertItem> items = this.finalRetval.getIncludedAlertItemsFlat();
				itemNames = new String[items.size()];
				for (int i = 0; i < items.size(); i++) {
					itemNames[i] = items.get(i).getName();
				}
			} else {
				itemNames = new String[0];
			}

			String deviceNameDisplayStr = deviceName;
			// Only the "OS" domain skips the suffix, e.g. "fw1" with domain "vsx2" is shown as
			// "fw1(vsx2)".
			if (!"OS".equals(finalRetval.getDomainName())) {
				deviceNameDisplayStr += "(" + finalRetval.getDomainName() + ")";
			}

			// A resolved alert only gets a status update carrying its id, its severity and the
			// solved flag; the text, link and item names built above are used only for open
			// alerts.
			if (finalRetval.isResolved()) {
				sendUpdateSnmpTrap(true);
			} else {
				sendNewSnmpTrap(snmpDescription, alertUrl, itemNames, deviceNameDisplayStr);
			}
		} catch (Exception ex) {
			// Any trap failure is logged at error level.
			logger.error("Error while sending SNMP trap", ex);
		}
	}

	private void sendUpdateSnmpTrap(boolean isSolved) throws DaldatixException {
		DaldatixTrapSingletonClass.getInstance().sendAlertStatusUpdateAlarm(finalRetval.getAlertId(),
				finalRetval.getAlertSeverity(), isSolved);
	}

	/**
	 * Without an address, the IP field is sent as an empty string.
	 */
	protected void sendNewSnmpTrap(String snmpDescription, String alertUrl, String[] itemNames, String deviceName) throws DaldatixException {
		DaldatixTrapSingletonClass.getInstance().sendNewAlertAlarm(finalRetval.getAlertId(), this.alertSeverity,
				this.headline, alertUrl, snmpDescription, "", this.alertIdentifier,
				deviceIpAddress != null ? deviceIpAddress.getHostAddress() : "", deviceName, "", 0,
				finalRetval.isResolved(), itemNames);
	}

	@Override
	public void release() {

	}

}
