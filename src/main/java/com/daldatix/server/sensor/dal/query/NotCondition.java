/*
 * Condition that negates the one condition it wraps, which getCondition returns.
 */
package com.daldatix.server.sensor.dal.query;

public class NotCondition extends AbstractCondition {

    private final Condition condition;

    public NotCondition(Condition condition) {
        this.condition = condition;
    }

    public Condition getCondition() {
        return condition;
    }
}
