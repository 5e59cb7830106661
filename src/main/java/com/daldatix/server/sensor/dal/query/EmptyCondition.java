/*
 * A condition with no content; every instance equals every other and all share hash code 1.
 */
package com.daldatix.server.sensor.dal.query;

public class EmptyCondition extends AbstractCondition {

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EmptyCondition;
    }
}
