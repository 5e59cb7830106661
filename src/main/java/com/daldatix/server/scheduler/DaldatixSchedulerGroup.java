/*
 * Maps the Quartz group name strings used for scheduled jobs to enum constants. A read-only
 * name-to-constant map is built once when the class loads, so getByName resolves a group string
 * with a single lookup.
 */
package com.daldatix.server.scheduler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A collection of Quartz groups used by the daldatix scheduler.
 */
public enum DaldatixSchedulerGroup {
    PROCESSES("processes"),
    RULES("rules");

    private static final Map<String, DaldatixSchedulerGroup> NAME_TO_GROUP;

    static {
        final Map<String, DaldatixSchedulerGroup> map = new HashMap<>();

        for (DaldatixSchedulerGroup group : DaldatixSchedulerGroup.values()) {
            map.put(group.getName(), group);
        }

        // Wrapping the map stops entries being added or removed after the class loads.
        NAME_TO_GROUP = Collections.unmodifiableMap(map);
    }

    private String name;

    DaldatixSchedulerGroup(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public static DaldatixSchedulerGroup getByName(String name) {
        // Returns null for any unknown name, and the job factory sends those jobs to its simple
        // factory.
        return NAME_TO_GROUP.get(name);
    }

}
