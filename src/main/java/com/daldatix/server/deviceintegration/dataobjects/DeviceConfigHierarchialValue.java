/*
 * Holds a configuration value that is a tree node: a top-level string plus an array of nested
 * DeviceConfigValue children, which may themselves be hierarchical. Equality and hashing combine
 * the superclass state, the top value and the child array element by element, while toString shows
 * only the top value.
 */
package com.daldatix.server.deviceintegration.dataobjects;

import java.util.Arrays;

public class DeviceConfigHierarchialValue extends DeviceConfigValue {
    final String topValue;
    final DeviceConfigValue[] subValues;

    public DeviceConfigHierarchialValue(String fieldName, String topValue, DeviceConfigValue[] subValues) {
        super(fieldName, true);

        this.topValue = topValue;
        // The array is stored as given and getSubValues hands back that same array, so later
        // changes to it also change this value's equality and hash.
        this.subValues = subValues;
    }

    public String getTopValue() {
        return topValue;
    }

    public DeviceConfigValue[] getSubValues() {
        return subValues;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        DeviceConfigHierarchialValue that = (DeviceConfigHierarchialValue) o;

        // Arrays.equals compares each element with its own equals, so nested hierarchical children
        // are compared recursively; two null arrays count as equal.
        if (!Arrays.equals(subValues, that.subValues)) {
            return false;
        }
        if (topValue != null ? !topValue.equals(that.topValue) : that.topValue != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (topValue != null ? topValue.hashCode() : 0);
        result = 31 * result + (subValues != null ? Arrays.hashCode(subValues) : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only the top value is shown, so children never appear and a null top value yields null.
        return topValue;
    }
}
