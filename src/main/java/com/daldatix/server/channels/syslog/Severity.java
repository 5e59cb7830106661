/*
 * Pairs each syslog severity with its numeric code, from 0 for the most urgent through 7.
 */
package com.daldatix.server.channels.syslog;

/**
 * Syslog severities
 */
public enum Severity {
    EMERGENCY (0), ALERT (1), CRITICAL (2), ERROR (3),
    WARNING (4), NOTICE (5), INFO (6), DEBUG (7);

    private int value;

    Severity(int v){
        value = v;
    }

    /**
     * Package-private, so only this package reads the number.
     */
    int getValue() {
        return value;
    }
}
