/*
 * Groups two nested enums of privacy and authentication algorithm choices.
 */
package com.daldatix.server.channels.snmp;

public class SnmpUsm {
    
    public enum PrivAlgorithm {
        AES128,
        AES192,
        AES256,
        TRIPLE_DES;
    }
    
    public enum AuthAlgorithm {
        MD5, 
        SHA;
    }

}
