/*
 * Lists the conditions a remediation step can depend on. Vendor-only constants carry a vendor key,
 * and OS constants pair a vendor key with an OS name.
 */
package com.daldatix.server.rules;

/**
 * Description of possible remediation step conditions.
 *
 */
public enum RemediationStepCondition {
    VENDOR_CP("checkpoint"),
    VENDOR_CISCO("cisco"),
    VENDOR_F5("f5"),
    VENDOR_PANOS("paloaltonetworks"),
    VENDOR_JUNIPER("juniper"),
    VENDOR_BLUECOAT("bluecoat"),
    VENDOR_FORTINET("fortinet"),
    VENDOR_RADWARE("radware"),
    VENDOR_FIREEYE("fireeye"),
    VENDOR_IMPERVA("imperva"),
    /**
     * This is the only vendor key containing capital letters, so case-sensitive matches must use
     * it exactly as written.
     */
    VENDOR_SYMANTECCAS("symantecCAS"),
    VENDOR_GIGAMON("gigamon"),
    VENDOR_OTHER("other"),
    /**
     * OS constants reuse the vendor keys of the VENDOR_ constants, so a vendor key alone may match
     * several constants.
     */
    OS_CISCO_ASA("cisco", "asa"),
    OS_CISCO_NXOS("cisco", "nxos"),
    OS_CISCO_IOS("cisco", "ios"),
    OS_CP_GAIA("checkpoint", "gaia"),
    OS_CP_GAIA_EMBEDDED("checkpoint", "gaia-embedded"),
    OS_CP_IPSO("checkpoint", "ipso"),
    OS_CP_SECUREPLATFORM("checkpoint", "secureplatform");

    private String vendor;
    /**
     * Left null for vendor-only constants, so getOsName returns null for them.
     */
    private String osName;

    RemediationStepCondition(String vendor) {
        this.vendor = vendor;
    }

    RemediationStepCondition(String vendor, String osName) {
        this.vendor = vendor;
        this.osName = osName;
    }

    public String getVendor() {
        return vendor;
    }

    public String getOsName() {
        return osName;
    }
}
