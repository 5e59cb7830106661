/*
 * Gives each condition the boolean combinators by delegating to QueryDSL, so subclasses only hold
 * their own data. A Field<Boolean> argument is first wrapped through QueryDSL.condition, and
 * andNot negates its argument before joining it with AND.
 */
package com.daldatix.server.sensor.dal.query;

public abstract class AbstractCondition implements Condition {

    /**
     * Package-private, so only classes in this package can extend it.
     */
    AbstractCondition() {
    }

    @Override
    public Condition and(Condition other) {
        return QueryDSL.and(this, other);
    }

    @Override
    public Condition and(Field<Boolean> other) {
        return this.and(QueryDSL.condition(other));
    }

    @Override
    public Condition andNot(Condition other) {
        return this.and(other.not());
    }

    @Override
    public Condition andNot(Field<Boolean> other) {
        return this.andNot(QueryDSL.condition(other));
    }

    @Override
    public Condition or(Condition other) {
        return QueryDSL.or(this, other);
    }

    @Override
    public Condition or(Field<Boolean> other) {
        return this.or(QueryDSL.condition(other));
    }

    @Override
    public Condition not() {
        return new NotCondition(this);
    }
}
