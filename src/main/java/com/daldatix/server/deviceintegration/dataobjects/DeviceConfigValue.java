package com.daldatix.server.deviceintegration.dataobjects;

/**
 * A named value of a device's configuration. A value that belongs to a hierarchy, either as its
 * top or as one of its sub-values, says so through isHierarchical.
 */
public abstract class DeviceConfigValue {
    final String fieldName;
    final boolean hierarchical;

    protected DeviceConfigValue(String fieldName, boolean hierarchical) {
        this.fieldName = fieldName;
        this.hierarchical = hierarchical;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isHierarchical() {
        return hierarchical;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DeviceConfigValue that = (DeviceConfigValue) o;

        if (hierarchical != that.hierarchical) {
            return false;
        }
        return fieldName != null ? fieldName.equals(that.fieldName) : that.fieldName == null;
    }

    @Override
    public int hashCode() {
        int result = fieldName != null ? fieldName.hashCode() : 0;
        result = 31 * result + (hierarchical ? 1 : 0);
        return result;
    }
}
