package com.daldatix.server.sensor.models.managementprocess.alerts.dto;

import com.daldatix.server.common.AlertEvidence;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Immutable alert value whose fields are all final; equality covers every field, including
 * lastOccurrence and cooldownAt.
 */
public final class AlertItem implements Serializable {
	
	private static final long serialVersionUID = -4370369603576469664L;
	/**
	 * Shared evidence built from the AlertEvidence factory defaults, used by every constructor
	 * that takes no evidence.
	 */
	private static final AlertEvidence DEFAULT_ALERT_EVIDENCE = AlertEvidence.apply(AlertEvidence.apply$default$1(), AlertEvidence.apply$default$2());
    /**
     * The ID of the alert.
     */
    private final String id;

    /**
     * The name of the alert.
     */
    private final String name;

    /**
     * Short description of the alert
     */
    private final String shortDescription;

    /**
     * Was the alert acknowledged?
     */
    private final boolean isAcked;

    /**
     * Was the alert resolved?
     */
    private final boolean isResolved;

    /**
     * Date/time of last occurrence of the alert
     */
    private final DateTime lastOccurrence;

    /**
     * Date/time of when the cool down period of the alert expires
     */
    private final DateTime cooldownAt;

    /**
     * Full description of the alert
     */
    private final AlertEvidence evidence;

    /**
     * No-arg constructor for frameworks that instantiate reflectively; it sets the timestamp to
     * the current time and leaves cooldownAt null.
     */
    @SuppressWarnings("unused")
    public AlertItem() {
        this.id = "";
        this.name = "";
        this.shortDescription = "";
        this.isAcked = false;
        this.isResolved = false;
        // Two items built this way at different instants are not equal, since lastOccurrence is
        // part of equals and hashCode.
        this.lastOccurrence = DateTime.now();
        this.evidence = DEFAULT_ALERT_EVIDENCE;
        this.cooldownAt = null;
    }

    public AlertItem(String id, String name) {
        // Defaults to not acked, not resolved, timestamp now, shared default evidence and no
        // cooldown.
        this(id, name, "", false, false, DateTime.now(), DEFAULT_ALERT_EVIDENCE);
    }

    public AlertItem(String id, String name, AlertEvidence evidence) {
        this(id, name, "", false, false, DateTime.now(), evidence);
    }

    /**
     * Unboxes the flags, so a null isAcked or isResolved throws NullPointerException here.
     */
    public AlertItem(String id, String name, String shortDescription, Boolean isAcked, Boolean isResolved, DateTime lastOccurrence, AlertEvidence evidence) {
        // Every constructor except the no-arg one reaches this call, and cooldownAt is always null
        // on this path; only the eight-argument constructor can set it.
        this(id, name, shortDescription, isAcked.booleanValue(), isResolved.booleanValue(), lastOccurrence, evidence, null);
    }

    public AlertItem(String id, String name, String shortDescription) {
        this(id, name, shortDescription, false, false, DateTime.now(), DEFAULT_ALERT_EVIDENCE);
    }

    public AlertItem(String id, String name, String shortDescription, DateTime lastOccurrence) {
        this(id, name, shortDescription, false, false, lastOccurrence, DEFAULT_ALERT_EVIDENCE);
    }

    public AlertItem(String id, String name, String shortDescription, DateTime lastOccurrence, AlertEvidence evidence) {
        this(id, name, shortDescription, false, false, lastOccurrence, evidence);
    }

    public AlertItem(String id, String name, String shortDescription, boolean isAcked, boolean isResolved, DateTime lastOccurrence) {
        // Boxing here routes the call to the Boolean overload rather than recursing into this one.
        this(id, name, shortDescription, Boolean.valueOf(isAcked), Boolean.valueOf(isResolved), lastOccurrence, DEFAULT_ALERT_EVIDENCE);
    }

    /**
     * The constructor all others delegate to
     * @param id
     * @param name
     * @param shortDescription
     * @param isAcked
     * @param isResolved
     * @param lastOccurrence
     * @param evidence
     * @param cooldownAt
     */
    public AlertItem(String id, String name, String shortDescription, boolean isAcked, boolean isResolved, DateTime lastOccurrence, AlertEvidence evidence, DateTime cooldownAt) {
        this.id = id;
        this.name = name;
        this.shortDescription = shortDescription;
        this.isAcked = isAcked;
        this.isResolved = isResolved;
        this.lastOccurrence = lastOccurrence;
        this.evidence = evidence;
        this.cooldownAt = cooldownAt;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public boolean getIsAcked() {
        return isAcked;
    }

    public boolean getIsResolved() {
        return isResolved;
    }

    public DateTime getLastOccurrence() {
        return lastOccurrence;
    }
    
    public DateTime getCooldownAt() {
        return cooldownAt;
    }

    public AlertEvidence getEvidence() {
        return evidence;
    }

    @Override
    public String toString() {
        return "AlertItem [name=" + name + ", shortDescription="
                + shortDescription + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ( ! (o instanceof AlertItem))
            return false;

        AlertItem alertItem = (AlertItem)o;
        if (!Objects.equals(this.id, alertItem.id)) return false;
        if (!Objects.equals(this.name, alertItem.name)) return false;
        if (!Objects.equals(this.shortDescription, alertItem.shortDescription)) return false;
        // The flags are primitives, so they are autoboxed for Objects.equals; the result matches a
        // plain == comparison.
        if (!Objects.equals(this.isAcked, alertItem.isAcked)) return false;
        if (!Objects.equals(this.isResolved, alertItem.isResolved)) return false;
        if (!Objects.equals(this.lastOccurrence, alertItem.lastOccurrence)) return false;
        if (!Objects.equals(this.evidence, alertItem.evidence)) return false;
        if (!Objects.equals(this.cooldownAt, alertItem.cooldownAt)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Must hash the same eight fields that equals compares, so that items behave consistently
        // in hash-based collections.
        return Objects.hash(id, name, shortDescription, isAcked, isResolved, lastOccurrence, evidence, cooldownAt);
    }

    /**
     * Joins a collection of items to a string using the Name property of the alert and
     * the separation character provided.
     *
     * @param items the collection of items to join
     * @param separator the separator character to use
     */
    public static String joinItems(Collection<AlertItem> items, char separator) {
        // A null collection, or a null element in it, throws NullPointerException.
        return joinItems(items.toArray(new AlertItem[items.size()]), separator);
    }

    /**
     * Joins an array of items to a string using the Name property of the alert and
     * the separation character provided.
     *
     * @param items the array of items to join
     * @param separator the separator character to use
     */
    public static String joinItems(AlertItem[] items, char separator) {
        StringBuilder result = new StringBuilder();

        for (AlertItem item : items) {
            // The separator goes only between names, with a space before it and none after, e.g.
            // names "a", "b" with ',' give "a ,b". An empty array gives "".
            if (result.length() > 0) {
                result.append(' ');
                result.append(separator);
            }

            result.append(item.getName());
        }

        return result.toString();
    }
}
