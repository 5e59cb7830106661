/*
 * Maps each syslog facility to its numeric code, 0 through 23; Header multiplies this code by 8 to
 * build the message priority.
 */
package com.daldatix.server.channels.syslog;

/**
 * Syslog facilities
 */
public enum Facility {
    KERNEL (0),  USER (1), MAIL (2), SYSTEM (3),
    SECURITY1 (4), SYSLOG (5), PRINTER (6), NEWS (7),
    UUCP (8), CLOCK1 (9), SECURITY2 (10), FTP (11),
    NTP (12), LOGAUDIT (13),LOGALERT (14), CLOCK2 (15), 
    LOCAL0 (16),  LOCAL1 (17), LOCAL2 (18), LOCAL3 (19), 
    LOCAL4 (20), LOCAL5 (21), LOCAL6 (22), LOCAL7 (23);
    
    private int value;
    
    Facility(int v){
        value = v;
    }

    int getValue() {
        return value;
    }
}
