/*
 * Records a null test on a field, the comparator telling which one; SimpleField passes IS_NULL or
 * IS_NOT_NULL.
 */
package com.daldatix.server.sensor.dal.query;

public class IsNullCondition extends AbstractCondition {

    protected Field<?> field;
    protected Comparator comparator;

    /**
     * For subclasses, which must set field and comparator themselves before equals is called,
     * since equals dereferences both.
     */
    protected IsNullCondition() {
    }

    public IsNullCondition(Field<?> field, Comparator comparator) {
        this.field = field;
        this.comparator = comparator;
    }

    public Field<?> getField() {
        return field;
    }

    public Comparator getComparator() {
        return comparator;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IsNullCondition) {
            IsNullCondition that = (IsNullCondition) obj;
            return that.comparator.equals(this.comparator) && that.getField().equals(this.getField());
        }
        return false;
    }
}
