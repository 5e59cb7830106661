package com.daldatix.server.common;

import com.google.common.base.Objects;
import com.daldatix.apidata.time.TimeSpan;

import java.util.stream.Stream;

import scala.collection.JavaConversions;
import scala.collection.Seq;

/**
 * A wrapper for a parameter value.<br>
 * It converts the String representation of a value into any of the supported value types.
 * <p>
 * The possible value types are:
 * <ul>
 * <li>String
 * <li>Integer
 * <li>Long
 * <li>Double
 * <li>Boolean
 * <li>TimeSpan
 * <li>An Enum subclass
 * <li>AlertNotificationSettings
 * </ul>
 */
public class ParameterValue {

    /**
     * Always a non-null raw string; every typed getter parses from it.
     */
    private final String value;

    /**
     * Constructs a raw value representation from a raw string, as it is received from the configuration file.
     */
    public ParameterValue(String value) throws NullPointerException {
        // Explicit check so a null never becomes the stored raw value.
        if (value == null) {
            throw new NullPointerException("Parameter value cannot be null");
        }
        this.value = value;
    }

    /**
     * Constructs a raw value representation from an actual object.
     */
    public ParameterValue(Object value) throws IllegalArgumentException {
        // Accepts only the types handled in toRaw; a null throws NullPointerException.
        this.value = toRaw(value);
    }

    /**
     * Gets the value as a String.
     */
    public String asString() {
        return value;
    }

    /**
     * Gets the value as an Integer. Throws NumberFormatException if the value isn't an Integer.
     */
    public Integer asInteger() throws NumberFormatException {
        // Parses on each call; nothing is cached.
        return Integer.valueOf(value);
    }

    /**
     * Gets the value as a Long. Throws NumberFormatException if the value isn't a Long.
     */
    public Long asLong() throws NumberFormatException {
        return Long.valueOf(value);
    }

    /**
     * Gets the value as a Double. Throws NumberFormatException if the value isn't a Double.
     */
    public Double asDouble() throws NumberFormatException {
        return Double.valueOf(value);
    }

    /**
     * Gets the value as a TimeSpan. Throws NumberFormatException if the value isn't a Long.
     */
    public TimeSpan asTimeSpan() throws NumberFormatException {
        // The raw string is a millisecond count, e.g. "1500" is 1.5 seconds.
        return TimeSpan.fromMilliseconds(asLong());
    }

    /**
     * Gets the value as a Boolean. Treats "true" in any letter case as a true value, and anything else as false.
     * Never throws exceptions.
     */
    public Boolean asBoolean() {
        // Any value other than "true" in some letter case, including an empty string, gives false.
        return Boolean.valueOf(value);
    }

    /**
     * Converts a multi-line value to a Seq[String].
     */
    public Seq<String> asSeq() {
        // Lines are trimmed and blank lines dropped, so "a\n\n b " gives [a, b].
        Stream<String> stringStream = Stream
                .of(value.split("\n"))
                .map(String::trim)
                .filter(s -> !s.isEmpty());
        return JavaConversions.asScalaIterator(stringStream.iterator()).toSeq();
    }

    /**
     * Converts a multi-line value to a Seq[Seq[String]], by splitting each of the lines into a row by a comma delimiter.
     */
    public Seq<Seq<String>> as2DSeq() {
        // Each non-blank line becomes one row, e.g. "a, b\nc" gives [[a, b], [c]].
        Stream<Seq<String>> seqStream = Stream
                .of(value.split("\n"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(ParameterValue::commaSeparatedLineToSeq);
        return JavaConversions.asScalaIterator(seqStream.iterator()).toSeq();
    }

    /**
     * Gets the value as AlertNotificationSettings.
     */
    public AlertNotificationSettings asAlertNotificationSettings() {
        return AlertNotificationSettings.fromString(value);
    }

    private static Seq<String> commaSeparatedLineToSeq(String line) {
        // Fields are trimmed but kept even when empty, so "a,,b" gives [a, , b]; trailing empty
        // fields are dropped by split.
        return JavaConversions.asScalaIterator(Stream.of(line.split(",")).map(String::trim).iterator()).toSeq();
    }

    /**
     * Gets the value as an {@link Enum} value. Throws IllegalArgumentException if the value doesn't match any value of
     * the enum.
     */
    public <E extends Enum<E>> E asEnumValue(Class<E> clazz) throws IllegalArgumentException {
        // Matching is by exact, case-sensitive constant name.
        for (E enumConstant : clazz.getEnumConstants()) {
            if (enumConstant.name().equals(value)) {
                return enumConstant;
            }
        }
        throw new IllegalArgumentException("The value '" + value + "' doesn't match any value of the enum '" + clazz + "'");
    }

    @Override
    public String toString() {
        return "value='" + value + '\'';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || !(o instanceof ParameterValue))
            return false;
        final ParameterValue that = (ParameterValue) o;
        // canEqual lets subclasses refuse equality with plain instances while keeping equals
        // symmetric.
        return (that.canEqual(this)) && (Objects.equal(this.value, that.value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    protected boolean canEqual(final Object other) {
        return (other instanceof ParameterValue);
    }

    // ********************************************************************************************
    // *** Private methods
    // ********************************************************************************************

    /**
     * Converts a typed value into a raw string.
     */
    private String toRaw(Object obj) throws IllegalArgumentException {
        if (obj == null) {
            throw new NullPointerException("Parameter value cannot be null");
        }

        // These types round-trip through the matching asX getter.
        if (obj instanceof String || obj instanceof Integer || obj instanceof Double || obj instanceof Long || obj instanceof Boolean) {
            // If the value is one of the immediate types, all we need to do is toString() it.
            return obj.toString();
        } else if (obj instanceof TimeSpan) {
            // TimeSpan values are stored as a number of milliseconds.
            return ((Long) ((TimeSpan) obj).toMilliseconds()).toString();
        } else if (obj instanceof Enum) {
            // Stores the constant name, matching what asEnumValue looks up.
            return ((Enum) obj).name();
        } else if (obj instanceof AlertNotificationSettings) {
            return String.valueOf(((AlertNotificationSettings) obj).value());
        } else {
            // Any other type is rejected, so only the supported types are stored.
            throw new IllegalArgumentException("Unknown parameter value class: " + obj.getClass());
        }
    }
}
