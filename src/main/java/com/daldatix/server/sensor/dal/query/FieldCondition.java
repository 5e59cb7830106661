/*
 * Wraps a boolean field as a condition; QueryDSL.condition(Field) creates it.
 */
package com.daldatix.server.sensor.dal.query;

public class FieldCondition extends AbstractCondition {

    private final Field<Boolean> field;

    public FieldCondition(Field<Boolean> field) {
        this.field = field;
    }

    public Field<Boolean> getField() {
        return field;
    }
}
