/*
 * Holds one field, value and comparator test, plus an optional escape character, as immutable data
 * for whatever renders or evaluates it; equals and hashCode cover all four so identical tests
 * compare equal.
 */
package com.daldatix.server.sensor.dal.query;

import com.google.common.base.Objects;

public final class CompareCondition<T> extends AbstractCondition {

    private final Field<?> field;
    private final T value;
    private final Comparator comparator;
    private final Character escape;

    /**
     * Leaves escape null; use the four-argument form to set one.
     */
    public CompareCondition(Field<?> field, T value, Comparator comparator) {
        this(field, value, comparator, null);
    }

    public CompareCondition(Field<?> field, T value, Comparator comparator, Character escape) {
        this.field = field;
        this.value = value;
        this.comparator = comparator;
        this.escape = escape;
    }

    /**
     * @return the field
     */
    public Field<?> getField() {
        return field;
    }

    /**
     * @return the comparator
     */
    public Comparator getComparator() {
        return comparator;
    }

    /**
     * @return the escape
     */
    public Character getEscape() {
        return escape;
    }

    /**
     * When SimpleField builds an IN or NOT IN test, this is a List of the given values rather than
     * a single T.
     */
    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CompareCondition{" +
                "field=" + field +
                ", value=" + value +
                ", comparator=" + comparator +
                ", escape=" + escape +
                "} ";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof already rejects null, and since the class is final only CompareCondition
        // instances pass; the generic type argument is not compared.
        if (o == null || !(o instanceof CompareCondition)) return false;
        CompareCondition that = (CompareCondition) o;
        return Objects.equal(this.field, that.field) && Objects.equal(this.value, that.value)
                && Objects.equal(this.comparator, that.comparator) && Objects.equal(this.escape, that.escape);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(field, value, comparator, escape);
    }
}
