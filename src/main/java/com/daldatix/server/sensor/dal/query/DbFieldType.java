package com.daldatix.server.sensor.dal.query;

/**
 * Mostly all the database field types will translate to these types in the end.
 */
public enum DbFieldType {

    /**
     * Type could not be determined
     */
    UNKNOWN,

    /**
     * Includes String, char and all type of VARCHARS in general
     */
    TEXT,

    /**
     * Boolean
     */
    BOOLEAN,

    /**
     * Numeric types
     */
    NUMBER,

    /**
     * DateTime/Timestamp with no time zone info
     */
    DATE_NO_TIMEZONE,

    /**
     * {@link java.util.UUID}
     */
    UUID
}
