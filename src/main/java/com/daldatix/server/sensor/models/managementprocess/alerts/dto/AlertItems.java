package com.daldatix.server.sensor.models.managementprocess.alerts.dto;

import java.util.List;

/**
 * The items of one items block, under the block's header.
 */
public final class AlertItems {

    private final String header;

    private final List<AlertItem> items;

    public AlertItems(String header, List<AlertItem> items) {
        this.header = header;
        this.items = items;
    }

    public List<AlertItem> getItems() {
        return items;
    }
}
