package com.daldatix.server.rules;

/**
 * An enum representing the direction of the threshold logic.
 */
public enum ThresholdDirection {
    ABOVE,
    BELOW
}
