/*
 * Holds one shared string constant, GLOBAL_DOMAIN, set to "OS".
 */
package com.daldatix.server;

public class SecurityComponentsContainerConsts {

    public static final String GLOBAL_DOMAIN = "OS";
}
