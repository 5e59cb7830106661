/*
 * Static entry point of the query builder: turns an AlertField into a typed SimpleField named by
 * its filter name and carrying its db type, and builds empty, combined and field-based conditions.
 * AbstractCondition calls back into and/or here, so a.and(b) yields a CombinedCondition over [a,
 * b].
 */
package com.daldatix.server.sensor.dal.query;

import com.daldatix.server.sensor.models.managementprocess.alerts.AlertField;

import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import org.joda.time.DateTime;

public class QueryDSL {

    /**
     * Each typed factory builds the same SimpleField; the type argument only restricts which
     * values the field's comparison methods accept.
     */
    public static Field<Object> field(AlertField alertField) {
        return new SimpleField<Object>(alertField.getFilterName(), alertField .dbFieldType);
    }

    public static Field<String> stringField(AlertField alertField) {
        return new SimpleField<String>(alertField.getFilterName(), alertField
                        .dbFieldType);
    }

    public static Field<Integer> intField(AlertField alertField) {
        return new SimpleField<Integer>(alertField.getFilterName(), alertField
                        .dbFieldType);
    }

    public static Field<Long> longField(AlertField alertField) {
        return new SimpleField<Long>(alertField.getFilterName(), alertField
                        .dbFieldType);
    }

    public static Field<Boolean> booleanField(AlertField alertField) {
        return new SimpleField<Boolean>(alertField.getFilterName(), alertField .dbFieldType);
    }

    public static Field<UUID> uuidField(AlertField alertField) {
        return new SimpleField<UUID>(alertField.getFilterName(), alertField.dbFieldType);
    }

    public static Field<DateTime> dateTimeField(AlertField alertField) {
        return new SimpleField<DateTime>(alertField.getFilterName(), alertField.dbFieldType);
    }
    
    public static Condition empty() {
        return new EmptyCondition();
    }

    /**
     * The varargs array goes through Arrays.asList, so and(a, b) becomes an AND over [a, b], and a
     * call with no arguments gives an empty list.
     */
    public static Condition and(Condition ... conditions) {
        return condition(QueryOperator.AND, conditions);
    }

    public static Condition or(Condition ... conditions) {
        return condition(QueryOperator.OR, conditions);
    }

    public static Condition condition(QueryOperator operator, Condition... conditions) {
        return condition(operator, Arrays.asList(conditions));
    }

    public static Condition condition(QueryOperator operator, Collection<? extends Condition> conditions) {
        return new CombinedCondition(operator, conditions);
    }

    /**
     * Lets Field<Boolean> arguments take part in and, or and andNot on AbstractCondition.
     */
    public static Condition condition(Field<Boolean> field) {
        return new FieldCondition(field);
    }

}
