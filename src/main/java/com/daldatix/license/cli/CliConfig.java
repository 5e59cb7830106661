/*
 * Plain holder of public mutable fields with no logic; every field starts at its Java default
 * (false, null or 0) except verbose, which starts at 1.
 */
package com.daldatix.license.cli;

import com.daldatix.license.LicenseType;

import java.util.Date;

/**
 * Configuration object constructed after parsing the command line arguments.
 */
public class CliConfig {

    public boolean help;

    public Integer verbose = 1;

    public String customerName;

    public String challenge;

    public int standardDevices;

    public int specialDevices;

    public Date expirationDate;

    public String licenseFile;

    public LicenseType licenseType;

    public String publicKey;

    public String privateKey;

    public boolean replaceExisting;

}
