/*
 * Describes one configurable parameter: its key, category, display name, help text, editor kind
 * and a default wrapped in ParameterValue. Instances are immutable, and copy returns a new
 * definition that differs only in its default. Equality and hashing cover all six fields through
 * Guava's null-safe helpers. The nested UIType maps a Java value class to an editor kind.
 */
package com.daldatix.server.params;

import com.google.common.base.Objects;
import com.daldatix.apidata.time.TimeSpan;
import com.daldatix.server.common.ParameterValue;

public final class ParameterDefinition {
    private final String name;
    private final String category;
    private final String friendlyName;
    private final String description;
    private final UIType type;
    private final ParameterValue defaultValue;

    public ParameterDefinition(String name, String category, String friendlyName, String description, UIType type, ParameterValue defaultValue) {
        this.name = name;
        this.category = category;
        this.friendlyName = friendlyName;
        this.description = description;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * The overload is chosen at compile time, so an argument typed as Object is wrapped again even
     * when it already holds a ParameterValue.
     */
    public ParameterDefinition(String name, String category, String friendlyName, String description, UIType type, Object defaultValue) {
        this(name, category, friendlyName, description, type, new ParameterValue(defaultValue));
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getDescription() {
        return description;
    }

    public ParameterValue getDefaultValue() {
        return defaultValue;
    }

    public UIType getUiType() {
        return type;
    }

    /**
     * newDefaultValue is typed Object, so it always goes through the wrapping constructor, even
     * when it is already a ParameterValue.
     */
    public ParameterDefinition copy(Object newDefaultValue) {
        return new ParameterDefinition(name, category, friendlyName, description, type, newDefaultValue);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParameterDefinition that = (ParameterDefinition) o;

        // type is an enum, so comparing references is enough; the other fields may be null.
        return Objects.equal(this.name, that.name) &&
                Objects.equal(this.category, that.category) &&
                Objects.equal(this.friendlyName, that.friendlyName) &&
                Objects.equal(this.description, that.description) &&
                this.type == that.type &&
                Objects.equal(this.defaultValue, that.defaultValue);

    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, category, friendlyName, description, type, defaultValue);
    }

    @Override
    public String toString() {
        return "ParameterDefinition{" +
                "name='" + name + '\'' +
                ", category='" + category + '\'' +
                ", friendlyName='" + friendlyName + '\'' +
                ", description='" + description + '\'' +
                ", type=" + type +
                ", defaultValue=" + defaultValue +
                '}';
    }

    public static enum UIType {
        TEXT, MULTILINE_TEXT, PASSWORD,
        INTEGER, DOUBLE, LONG,
        BOOLEAN,
        ENUM,
        ENUM_AS_CLASS,
        TIMESPAN;

        /**
         * Only exact class matches count: primitive classes such as int.class and subclasses
         * throw, and a concrete enum class is not equal to Enum.class, so ENUM comes back only for
         * Enum.class itself. MULTILINE_TEXT, PASSWORD and ENUM_AS_CLASS are never returned, and a
         * null class throws NullPointerException.
         */
        public static UIType fromObjectClass(final Class clazz) {
            if (clazz.equals(String.class)) {
                return TEXT;
            } else if (clazz.equals(Integer.class)) {
                return INTEGER;
            } else if (clazz.equals(Double.class)) {
                return DOUBLE;
            } else if (clazz.equals(Long.class)) {
                return LONG;
            } else if (clazz.equals(Boolean.class)) {
                return BOOLEAN;
            } else if (clazz.equals(Enum.class)) {
                return ENUM;
            } else if (clazz.equals(TimeSpan.class)) {
                return TIMESPAN;
            }

            throw new RuntimeException("Failed to identify UIType for " + clazz.getName());
        }
    }

}
