package com.daldatix.server.sensor.dal.query;

public interface Condition {

    /**
     * Apply the AND operator between this and the provided condition
     */
    Condition and(Condition other);

    /**
     * Apply the AND operator between this and the provided condition field
     */
    Condition and(Field<Boolean> other);

    /**
     * Apply the AND NOT operator between this and the provided condition
     */
    Condition andNot(Condition other);

    /**
     * Apply the AND NOT operator between this and the provided condition field
     */
    Condition andNot(Field<Boolean> other);

    /**
     * Apply the OR operator between this and the provided condition
     */
    Condition or(Condition other);

    /**
     * Apply the OR operator between this and the provided condition field
     */
    Condition or(Field<Boolean> other);

    /**
     * @return Return the negation of this condition
     */
    Condition not();

}
