/*
 * Maps each alert filter name to a database column and a column type. This lets a generic query
 * field that carries only a name be turned into a typed column reference. fromFilterName finds the
 * constant for a name, and resolve builds a SimpleField from it or throws for names not listed
 * here. Filter names and column names are the keys that the rest of the query code matches
 * against.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts;

import static com.daldatix.server.sensor.dal.query.DbFieldType.*;

import com.daldatix.server.sensor.dal.query.DbFieldType;
import com.daldatix.server.sensor.dal.query.Field;
import com.daldatix.server.sensor.dal.query.SimpleField;

//DANGER! DO NOT RENAME FILTER NAMES OR CHANGE DB COLUMN NAMES
public enum AlertField {
    Id("ID", "alert_id", NUMBER),
	Uid("Alert UID", "id", UUID),
	ConfigurationSet("Configuration Set", "configuration_set_id", NUMBER),
	Headline("Headline", "headline", TEXT),
	SubHeadline("Sub Headline", "subheadline", TEXT),
	Severity("Severity", "severity", NUMBER),
	Type("Type", "type", TEXT),
	FullDescription("Full Description", "description", TEXT),
	CreationDate("Created", "created_at", DATE_NO_TIMEZONE),
	LastModifiedDate("Last Modified", "updated_at", DATE_NO_TIMEZONE),
	AutomationPolicyItemUniqueName("Signature ID", "rule_unique_id", TEXT),
	AssociatedModel("Associated Object", "device_id", UUID),
	DomainName("Domain Name", "domain", TEXT),
	IsAcked("Acknowledged", "acked", BOOLEAN),
	IsResolved("Resolved", "resolved", BOOLEAN),
	LastRevalidatedDate("Last Revalidated Date", "revalidated_at", DATE_NO_TIMEZONE),
    LabelID("label_id", "label_id", NUMBER),
	AssignedUserId("Assigned User Id", "assigned_user_id", TEXT),
	EarlySymptom("Early Symptom", "early_symptom", DATE_NO_TIMEZONE),
	/**
	 * This is the only entry whose filter name differs from its column: the filter "device_name"
	 * reads the column "name".
	 */
	DeviceName("Device Name", "device_name", "name", TEXT);

	public final String friendlyName;
	public final String filterName;
	
	public final String dbFieldName;
	public final DbFieldType dbFieldType;
	

	/**
	 * This constructor uses the filter name as the column name as well.
	 */
	AlertField(String friendlyName, String filterName, DbFieldType dbFieldType) {
	    this.friendlyName = friendlyName;
	    this.filterName = filterName;
	    this.dbFieldName = filterName;
	    this.dbFieldType = dbFieldType;
	}

	AlertField(String friendlyName, String filterName, String dbFieldName, DbFieldType dbFieldType) {
        this.friendlyName = friendlyName;
        this.filterName = filterName;
        this.dbFieldName = dbFieldName;
        this.dbFieldType = dbFieldType;
    }

	public String getFilterName() {
		return filterName;
	}

	/**
	 * Scans all constants in order and matches case-sensitively. It returns null when nothing
	 * matches, which includes a null name.
	 */
	public static AlertField fromFilterName(String filterName) {
		for (AlertField alertField : values()) {
			if (alertField.getFilterName().equals(filterName))
				return alertField;
		}

		return null;
	}

	/**
	 * Example: a field named "created_at" becomes a SimpleField on the column "created_at" with
	 * type DATE_NO_TIMEZONE. Whatever type the incoming field carried is replaced by the mapped
	 * one.
	 */
	public static <T> Field<T> resolve(Field<T> field) {

		AlertField alertField = AlertField.fromFilterName(field.getName());

		if (alertField != null) {
			return new SimpleField<T>(alertField.dbFieldName, alertField.dbFieldType);
		}

		// A name that matches no filter name ends here, such as the friendly name "Created" used
		// in place of "created_at".
		throw new IllegalArgumentException("No such alert field: " + field.getName());
	}
}
