/*
 * Defines the SMTP encryption choices as constant instances of an enum-like class, each with a
 * uid, a display name and a description. XStream writes the type under the element name
 * smtpEncryptionSetting.
 */
package com.daldatix.server.sensor.models.integration.networkinfo;

import com.daldatix.apidata.objects.EnumAsClassType;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("smtpEncryptionSetting")
public class SmtpEncryptionSetting extends EnumAsClassType {
	private static final long serialVersionUID = 5348100426937200577L;

	public static final SmtpEncryptionSetting NONE = new SmtpEncryptionSetting("NONE", "None", "No encryption.");
	public static final SmtpEncryptionSetting SSL = new SmtpEncryptionSetting("SSL", "SSL", "Use SSL encryption.");
	public static final SmtpEncryptionSetting TLS = new SmtpEncryptionSetting("TLS", "TLS", "Use TLS encryption.");
	
	/**
	 * The constructor is public, so code outside this class can create values besides the three
	 * constants.
	 */
	public SmtpEncryptionSetting(String uid, String friendlyName, String description) {
		super(uid, friendlyName, description);
	}
}
