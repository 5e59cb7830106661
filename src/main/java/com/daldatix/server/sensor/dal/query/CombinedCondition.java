/*
 * Condition that joins several sub-conditions with one QueryOperator.
 */
package com.daldatix.server.sensor.dal.query;

import java.util.ArrayList;
import java.util.Collection;

public class CombinedCondition extends AbstractCondition {

    private final QueryOperator operator;
    private final Collection<Condition> conditions;

    public CombinedCondition(QueryOperator operator, Collection<? extends Condition> conditions) {
        this.operator = operator;
        // The ArrayList copy keeps later changes to the caller's collection out of this condition,
        // but conditions() returns that copy itself, so changes made through it do stick.
        this.conditions = new ArrayList<>(conditions);
    }

    public QueryOperator operator() {
        return operator;
    }

    public Collection<Condition> conditions() {
        return conditions;
    }
}
