/*
 * Comparison operators for queries; each one holds the SQL text that toSQL returns.
 */
package com.daldatix.server.sensor.dal.query;

public enum Comparator {
    EQUALS("="),
    NOT_EQUALS("<>"),
    LESS("<"),
    LESS_OR_EQUAL("<="),
    GREATER(">"),
    GREATER_OR_EQUAL(">="),
    IN("in"),
    NOT_IN("not in"),
    LIKE("like"),
    LIKE_IGNORE_CASE("ilike"),
    /**
     * These last two render as complete tests and take no right-hand operand.
     */
    IS_NULL("is null"),
    IS_NOT_NULL("is not null");

    private final String sql;

    private Comparator(String sql) {
        this.sql = sql;
    }

    public String toSQL() {
        return sql;
    }

}
