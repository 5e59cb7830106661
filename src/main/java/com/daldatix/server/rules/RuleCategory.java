/*
 * Fixed set of rule groupings, each carrying the display label that getFriendlyName returns.
 */
package com.daldatix.server.rules;

public enum RuleCategory {
    HighAvailability("High Availability"),
    HealthChecks("Health checks"),
    OrganizationStandards("Organization Standards"),
    VendorBestPractices("Vendor Best Practices"),
    OngoingMaintenance("Ongoing Maintenance"),
    CustomerBestPractices("Customer Best Practices"),
    RegulatoryCompliance("Regulatory Compliance"),
    SecurityRisks("Security Risks"),
    CenterForInternetSecurity("Center for Internet Security");
    /**
     * The label differs from the constant name, so valueOf cannot parse a label; finding a
     * constant by its label means searching values().
     */
    private String friendlyName;

    RuleCategory(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }
}
