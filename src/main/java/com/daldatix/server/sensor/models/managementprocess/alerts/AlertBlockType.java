package com.daldatix.server.sensor.models.managementprocess.alerts;

/**
 * The kind of an alert block; the name is what gets stored as the block type.
 */
public enum AlertBlockType {
    TEXT, LIST, ITEMS
}
