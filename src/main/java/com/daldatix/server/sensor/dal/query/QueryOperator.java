/*
 * The two ways to join conditions, each carrying the lowercase SQL keyword that toSQL returns.
 */
package com.daldatix.server.sensor.dal.query;

public enum QueryOperator {
    AND("and"), OR("or");

    private final String sql;

    private QueryOperator(String sql) {
        this.sql = sql;
    }

    public String toSQL() {
        return sql;
    }

}
