/*
 * Builds and renders the RFC 5424 header of one syslog message. createHeader fills a new instance
 * with the given fields plus a host name and process id that are resolved once when the class
 * loads. The constructor captures the creation time. toString emits the priority, version,
 * timestamp and remaining fields, printing '-' for null values.
 */
package com.daldatix.server.channels.syslog;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Header part of a syslog message as described in
 * RFC5424. Each of the header parts may be null.
 */
class Header {
    
    private Facility facility;
    private Severity severity;
    private String version;
    private String hostname;
    private String appname;
    private String procid;
    private String msgid;
    
    // Time the header was created
    private Date now;
    
    private static final String HOSTNAME = getHostname();
    private static final String PROCID = getProcid();
    
    // SimpleDateFormat is NOT thread-safe.
    private final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
    private final SimpleDateFormat ZONEFORMAT = new SimpleDateFormat("ZZZZZ");

    private Header() {
        version = "1";
        now = new Date();
    }

    @Override
    public String toString() {
        // Priority is the facility code times 8 plus the severity code, e.g. LOCAL0 (16) with a
        // severity code of 3 gives <131>; a null facility or severity throws NullPointerException
        // here.
        return "<"+(facility.getValue()*8+severity.getValue())+'>'+
                version + ' ' +
                getTimestamp() + ' ' +
                SyslogUtils.getNilvalue(hostname) + ' ' + 
                SyslogUtils.getNilvalue(appname) + ' ' + 
                SyslogUtils.getNilvalue(procid) + ' ' + 
                SyslogUtils.getNilvalue(msgid);
    }
    
    /**
     * Synchronized because the formatters are shared by all calls on this object; a zone such as
     * +0200 is split into +02:00 to get the colon form RFC 5424 uses.
     */
    private synchronized String getTimestamp() {
        String date = DATEFORMAT.format(now);
        String time = TIMEFORMAT.format(now);
        String zone = ZONEFORMAT.format(now);
        
        return date + 'T' + time + zone.substring(0,3) + ':' + zone.substring(3);
    }

    /* Create Syslog Header for the current time with the local host name and process id.
     */
    static Header createHeader(Facility f, Severity s, String an, String m) {
        Header result = new Header();
        result.facility = f;
        result.severity = s;
        result.hostname = HOSTNAME;
        result.appname = an;
        result.procid = PROCID;
        result.msgid = m;
        return result;
    }
    
    
    private static String getHostname() {
        String result;
        try {
            // If the local host cannot be resolved, the name stays null and is printed as '-'.
            result = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException uhe) {
            result = null;
        }
        return result;
    }
    
    /**
     * Takes the part of the runtime MXBean name before the first '@', e.g. 1234@host gives 1234;
     * the result is null when there is no '@'.
     */
    private static String getProcid() {
        String result = null;
        String name = ManagementFactory.getRuntimeMXBean().getName();
        Pattern pattern = Pattern.compile("^(.+?)@");
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            result = matcher.group(1);
        }
        return result;
    }

}
