/*
 * Packages an alert filter together with paging and sort settings. At construction it rewrites the
 * filter so that every field of type UNKNOWN becomes a typed column reference through
 * AlertField.resolve. The rewrite walks combined and negated conditions recursively and rebuilds
 * field and comparison conditions around the resolved field. Because of this, an unknown filter
 * name fails with IllegalArgumentException as soon as the query is built. After construction the
 * query only exposes its stored values.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts;

import com.google.common.collect.Lists;
import com.daldatix.server.sensor.dal.query.CombinedCondition;
import com.daldatix.server.sensor.dal.query.CompareCondition;
import com.daldatix.server.sensor.dal.query.Condition;
import com.daldatix.server.sensor.dal.query.DbFieldType;
import com.daldatix.server.sensor.dal.query.Field;
import com.daldatix.server.sensor.dal.query.FieldCondition;
import com.daldatix.server.sensor.dal.query.NotCondition;

import java.util.Collection;

public class AlertQuery {
    private final Condition alertFilter;

    //needed for pagination
    private final int limit;

    private final int offset;

    private final AlertSort sortBy;

    public AlertQuery(Condition alertFilter) {
        // A query built from a filter alone gets limit 0, offset 0 and no sort order.
        this(alertFilter, 0, 0, null);
    }

    public AlertQuery(Condition alertFilter, int limit, int offset, AlertSort sortBy) {
        this.alertFilter = resolveUnknownTypes(alertFilter);
        this.limit = limit;
        this.offset = offset;
        this.sortBy = sortBy;
    }


    /**
     * Builds a new condition tree instead of editing the given one. A null condition, or any
     * condition class not handled below, is returned unchanged.
     */
    private Condition resolveUnknownTypes(Condition condition) {

        if(condition instanceof CombinedCondition) {
            Collection<Condition> newConditions = Lists.newArrayList();

            Collection<Condition> conditions = ((CombinedCondition) condition).conditions();

            for (final Condition c : conditions) {
                newConditions.add(resolveUnknownTypes(c));
            }

            // Keeps the same operator and resolves the children in the order the original
            // collection iterates them.
            return new CombinedCondition(((CombinedCondition) condition).operator(), newConditions);

        } else if(condition instanceof NotCondition) {
            return new NotCondition(resolveUnknownTypes(((NotCondition) condition).getCondition()));
        } else if(condition instanceof FieldCondition) {

            Field<Boolean> field = ((FieldCondition) condition).getField();

            Field<Boolean> resolved;
            // A field that already has a type is kept as given, even if its name is not an alert
            // filter name.
            if(field.getType().equals(DbFieldType.UNKNOWN)) {
                resolved = AlertField.resolve(field);
            } else {
                resolved = field;
            }

            return new FieldCondition(resolved);
        } else if(condition instanceof CompareCondition) {
            Field field = ((CompareCondition) condition).getField();

            Field resolved;

            if(field.getType().equals(DbFieldType.UNKNOWN)) {
                resolved = AlertField.resolve(field);
            } else {
                resolved = field;
            }

            // Example: a comparison on an UNKNOWN field named "severity" becomes the same
            // comparison, with the same value and comparator, on the column "severity" typed
            // NUMBER.
            return new CompareCondition<>(resolved, ((CompareCondition) condition).getValue(), ((CompareCondition) condition).getComparator());
        } else {
            return condition;
        }
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public AlertSort getSortBy() {
        return sortBy;
    }

    public Condition getAlertFilter() {
        return alertFilter;
    }
}
