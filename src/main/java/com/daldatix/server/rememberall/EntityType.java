/*
 * Runtime-retained annotation that attaches a string name to a class, interface or enum, so it can
 * be read by reflection.
 */
package com.daldatix.server.rememberall;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityType {
    public abstract String name();
}
