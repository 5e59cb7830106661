/*
 * Config value that holds one string beside the inherited field name and hierarchical flag;
 * equality and hashing extend the parent's with that string, and toString gives the string alone.
 */
package com.daldatix.server.deviceintegration.dataobjects;

/**
 * A config value holding a single formatted string.
 */
public class DeviceConfigSimpleValue extends DeviceConfigValue {
    final String value;

    public DeviceConfigSimpleValue(String fieldName, boolean hierarchical, String value) {
        super(fieldName, hierarchical);

        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Matching exact classes instead of using instanceof keeps equals symmetric, so an
        // instance of any subclass never equals this one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        DeviceConfigSimpleValue that = (DeviceConfigSimpleValue) o;

        // Two null values count as equal.
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Can return null, since the constructor accepts a null value.
        return value;
    }
}
