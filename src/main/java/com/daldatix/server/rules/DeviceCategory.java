/*
 * Fixed set of device groupings, each carrying the display label that getFriendlyName returns.
 */
package com.daldatix.server.rules;

/**
 * Labels differ from constant names, so valueOf needs the constant name; finding a constant by its
 * label means searching values().
 */
public enum DeviceCategory {
    /**
     * Several families come as a Non-VSX, VSX and unqualified triple; each is a separate constant,
     * with nothing here linking them.
     */
    AllDevicesNonVSX("All Devices (Non-VSX)"),
    AllDevicesVSX("All Devices (VSX)"),
    AllDevices("All Devices"),
    BlueCoatDevices("Blue Coat Devices"),
    ChassisDevices("Chassis Devices"),
    CheckPointVSX("Check Point (VSX)"),
    CheckPointClusterNonVSX("Check Point Cluster (Non-VSX)"),
    CheckPointClusterVSX("Check Point Cluster (VSX)"),
    CheckPointCluster("Check Point Cluster"),
    CheckPointClusterXLNonVSX("Check Point ClusterXL (Non-VSX)"),
    CheckPointClusterXLVSX("Check Point ClusterXL (VSX)"),
    CheckPointClusterXL("Check Point ClusterXL"),
    CheckPointDevices("Check Point Devices"),
    CheckPointFirewallsNonVSX("Check Point Firewalls (Non-VSX)"),
    CheckPointFirewallsVSX("Check Point Firewalls (VSX)"),
    CheckPointFirewalls("Check Point Firewalls"),
    CiscoDevices("Cisco Devices"),
    CiscoNexus("Cisco Nexus"),
    /**
     * These three use the VS and Non-VS wording rather than VSX.
     */
    ClusteredDevicesNonVS("Clustered Devices (Non-VS)"),
    ClusteredDevicesVS("Clustered Devices (VS)"),
    ClusteredDevices("Clustered Devices"),
    ComplianceCheck("Compliance Check"),
    DevicesWithVS("Devices with VS's"),
    DevicesWithMultiplePSU("Devices with multiple PSU"),
    F5ComplianceCheck("F5 Compliance Check"),
    F5DevicesVCMP("F5 Devices (vCMP)"),
    F5Devices("F5 Devices"),
    FirewallDevices("Firewall Devices"),
    FortinetDevices("Fortinet Devices"),
    LinuxbasedDevices("Linux-based Devices"),
    LoadBalancers("Load Balancers"),
    ManagementDevices("Management Devices"),
    PaloAltoNetworksFirewalls("Palo Alto Networks Firewalls"),
    PaloAltoNetworksDevices("Palo Alto Networks Devices"),
    PaloAltoNetworks("Palo Alto Networks"),
    RadwareAlteon("Radware Alteon"),
    /**
     * The constant name is singular while its label is plural.
     */
    RadwareDevice("Radware Devices"),
    SwitchingDevices("Switching Devices");

    /**
     * Set only by the constructor and read through getFriendlyName.
     */
    private String friendlyName;

    DeviceCategory(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
