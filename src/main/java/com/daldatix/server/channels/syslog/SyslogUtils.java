/*
 * Supplies the RFC 5424 nil value '-' for absent fields. The overload is chosen at compile time.
 * Collections also map empty to '-' and otherwise join their elements with no separator.
 */
package com.daldatix.server.channels.syslog;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

class SyslogUtils {
    static String getNilvalue(String value) {
        return value == null ? "-" : value;
    }

    static String getNilvalue(Object value) {
        return value == null ? "-" : value.toString();
    }

    static String getNilvalue(Collection<?> value) {
        String result;
        if (value == null || value.isEmpty()) {
            result = "-";
        } else {
            result = StringUtils.join(value, "");
        }
        return result;
    }
    
}
