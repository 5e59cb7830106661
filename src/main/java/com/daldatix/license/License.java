/*
 * Holds license data as a string-to-string map, where every field, including the expiration date
 * and device counts, is stored as text under fixed keys. The Builder fills a fresh map either from
 * the fields set on it or as a trial that runs a given number of days from now. Typed getters
 * parse values back out, and validate checks only the expiration. Setting a property to null
 * removes its key, so an absent key and a null value mean the same. serialize copies the map into
 * a Properties object and hands it to Utils.
 */
package com.daldatix.license;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.joda.time.DateTime;

/**
 * 
 * Represents an daldatix license. 
 */
public class License {
	/**
	 * Used both to write and to parse expiration text, so stored dates keep only the day and any
	 * time of day is dropped.
	 */
	public static String EXPIRATION_DATE_FORMAT = "yyyy-MM-dd";
	
	public static final String CUSTOMER_NAME = "customerName";
	/**
	 * This is the license uid ("challenge code").
	 */
	public static final String CUSTOMER_UID = "customerUid";
	public static final String EXPIRATION = "expiration";
	public static final String STANDARD_DEVICE_COUNT = "simpleDeviceCount";
	public static final String SPECIAL_DEVICE_COUNT = "numberOfSpecialDevices";
	/**
	 * License type {trial, standard, enterprise}
	 */
	public static final String LICENSE_TYPE = "licenseType";

	public static Builder builder(){
		return new Builder();
	}

	/**
	 * Fields and Builder:
	 * customerName; // string
	 * customerUid; // string
	 * licenseExpiration; // date
	 * numberOfStandardDevices; // int - standard devices
	 * numberOfSpecialDevices; // int - special devices
	 * licenseType; // enum - Trial/standard/...
	 */
	public static class Builder{
		private String customerName;
		private String customerUid;
		private Date licenseExpiration;
		private int numberOfStandardDevices;
		private int numberOfSpecialDevices;
		private LicenseType licenseType;

		public Builder customerName(String customerName) {
			this.customerName = customerName;
			return this;
		}

		public Builder customerUid(String customerUid) {
			this.customerUid = customerUid;
			return this;
		}

		public Builder licenseExpiration(Date licenseExpiration) {
			this.licenseExpiration = licenseExpiration;
			return this;
		}

		public Builder numberOfSimpleDevices(int numberOfDevices) {
			this.numberOfStandardDevices = numberOfDevices;
			return this;
		}

		public Builder numberOfSpecialDevices(int numberOfDevices) {
			this.numberOfSpecialDevices = numberOfDevices;
			return this;
		}

		public Builder licenseType(LicenseType licenseType) {
			this.licenseType = licenseType;
			return this;
		}

		/**
		 * Requires licenseType to be set, since name() on null throws NullPointerException. A null
		 * name or uid just leaves that key out through setProperty, and device counts default to 0
		 * when never set.
		 */
		public License build(){
			License l = new License();
			l.setProperty(CUSTOMER_NAME,this.customerName);
			l.setProperty(CUSTOMER_UID,this.customerUid);
			l.setProperty(EXPIRATION,new SimpleDateFormat(EXPIRATION_DATE_FORMAT).format(this.licenseExpiration));
			l.setProperty(STANDARD_DEVICE_COUNT,String.valueOf(this.numberOfStandardDevices));
			l.setProperty(SPECIAL_DEVICE_COUNT,String.valueOf(this.numberOfSpecialDevices));
			l.setProperty(LICENSE_TYPE,this.licenseType.name());
			return l;
		}

		/**
		 * Ignores any fields already set on the builder. Example: daysOfTrial 30 stores the day 30
		 * days after the current local date; a negative value gives a day already past, which
		 * validate then rejects.
		 */
		public License buildTrial(int daysOfTrial, int simpleDeviceCount, int specialDeviceCount) {
			License l = new License();
			l.setProperty(CUSTOMER_NAME,"TRIAL VERSION");
			l.setProperty(CUSTOMER_UID,"TRIAL VERSION");
			DateTime dateTime = new DateTime();
			DateTime newDateTIme = dateTime.plusDays(daysOfTrial);
			l.setProperty(EXPIRATION,new SimpleDateFormat(EXPIRATION_DATE_FORMAT).format(newDateTIme.toDate()));
			l.setProperty(STANDARD_DEVICE_COUNT,String.valueOf(simpleDeviceCount));
			l.setProperty(SPECIAL_DEVICE_COUNT,String.valueOf(specialDeviceCount));
			l.setProperty(LICENSE_TYPE,LicenseType.TRIAL.name());
			return l;
		}
	}

	private Map<String, String> properties = new HashMap<>();

	public Map<String, String> getProperties() {
		// Returns a read-only view, so callers see later setProperty changes but must call
		// setProperty to modify anything.
		return Collections.unmodifiableMap(this.properties);
	}

	public Date getExpiration() {
		// Returns null for a missing, blank or unparsable value rather than throwing.
		String value = this.getProperty(EXPIRATION);
		// No expiration date set
		if (value == null || value.trim().isEmpty()) {
			return null;
		}

		DateFormat df = new SimpleDateFormat(EXPIRATION_DATE_FORMAT);
		try {
			// Parses to midnight at the start of the stored day in the default time zone.
			return df.parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	public String getProperty(String key) {
		return this.properties.get(key);
	}

	public void setExpiration(Date expiration) {
		if (expiration == null) {
			this.setProperty(EXPIRATION, null);
		}
		else {
			DateFormat df = new SimpleDateFormat(EXPIRATION_DATE_FORMAT);
			this.setProperty(EXPIRATION, df.format(expiration));
		}
	}

	public void setProperty(String key, String value) {
		if (value == null) {
			this.properties.remove(key);
		}
		else {
			this.properties.put(key, value);
		}
	}

	/**
	 * Only the expiration is checked; device counts and license type are not validated here.
	 */
	public void validate(Date currentDate) throws LicenseException {
		validateExpiration(currentDate);
	}

	/**
	 * The comparison is against midnight of the stored day, so a currentDate at any later time on
	 * that same day already throws. Only a currentDate at or before that midnight passes.
	 */
	protected void validateExpiration(Date currentDate) throws LicenseExpiredException {
		// A missing or unparsable expiration date counts as expired
		if (this.getExpiration() != null && !currentDate.after(this.getExpiration())) {
			return;
		}
		throw new LicenseExpiredException();
	}

	public byte[] serialize() {
		Properties prop = new Properties();
		for (Map.Entry<String, String> e : this.getProperties().entrySet()) {
			prop.setProperty(e.getKey(), e.getValue());
		}
		return Utils.serialize(prop);
	}

	public LicenseType getLicenseType()
	{
		// A missing value reaches valueOf as null and throws NullPointerException; both that and
		// an unknown name fall back to TRIAL.
		String licenseTypeStr = getProperty(LICENSE_TYPE);
		LicenseType licenseType;
		try {
			licenseType = LicenseType.valueOf(licenseTypeStr);
		}
		catch (IllegalArgumentException | NullPointerException e) {
			licenseType = LicenseType.TRIAL;
		}
		return licenseType;
	}

	public String print() {
		StringBuilder sb = new StringBuilder();
		// HashMap order, so these lines come out in no fixed order. Expiration and type are then
		// repeated in parsed form, shown as "null" when absent.
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
		}
		sb.append("Expiration date: ").append(getExpiration()).append("\n");
		sb.append("License type: ").append(getLicenseType());
		return sb.toString();
	}
}
