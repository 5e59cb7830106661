/*
 * Renders one structured-data element as [id param param ...], with parameters joined by single
 * spaces in the order they were added; with no parameters it gives just [id].
 */
package com.daldatix.server.channels.syslog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SDElement {
    
    private String sdid;
    private List<SDParam> parameters;

    public SDElement(String sdid) {
        this.sdid = sdid;
        this.parameters = new ArrayList<SDParam>();
    }

    public void addSDParam(SDParam parameter) {
        this.parameters.add(parameter);
    }
    
    @Override
    public String toString() {
        if (parameters.isEmpty()) {
            return '[' + sdid + ']';
        } else {
            return '[' + sdid + ' ' + StringUtils.join(parameters, ' ') + ']';
        }
    }
    
}
