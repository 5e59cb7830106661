/*
 * License kinds; License falls back to TRIAL for unknown names.
 */
package com.daldatix.license;

public enum LicenseType {
    TRIAL,
    STANDARD,
    ENTERPRISE
}
