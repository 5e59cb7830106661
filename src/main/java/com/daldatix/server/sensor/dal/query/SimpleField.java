package com.daldatix.server.sensor.dal.query;

import java.util.Arrays;
import java.util.Collection;

/**
 * Describes a single Table field.
 *
 */
public final class SimpleField<T> implements Field<T> {

    private final String name;
    private DbFieldType dbFieldType;

    public SimpleField(String name, DbFieldType dbFieldType) {
        this.name = name;
        this.dbFieldType = dbFieldType;
    }

  /**
   * @return field name
   */
  @Override
  public String getName() {
    return this.name;
  }

  /**
   * @return field type
   */
  @Override
  public DbFieldType getType() {
    return this.dbFieldType;
  }


  /**
   * @param value
   * @return Condition object representing an equality check (such as x =
   * 'value))
   */
  @Override
  public Condition equal(T value) {
    return compare(Comparator.EQUALS, value);
  }

  /**
   * @see #equal(Object)
   */
  @Override
  public Condition eq(T value) {
    return equal(value);
  }

  /**
   * @param value
   * @return Condition object representing an NOT equals check (such as != 'value)
   */
  @Override
  public Condition notEqual(T value) {
    return compare(Comparator.NOT_EQUALS, value);
  }

  /**
   * @see #notEqual(Object)
   */
  @Override
  public Condition ne(T value) {
    return notEqual(value);
  }

  /**
   * @param value
   * @return Condition object representing a less than that check (such as < 'value')
   */
  @Override
  public Condition lessThan(T value) {
    return compare(Comparator.LESS, value);
  }

  /**
   * @see #lessThan(Object)
   */
  @Override
  public Condition lt(T value) {
    return lessThan(value);
  }

  /**
   * @param value
   * @return Condition object representing a less or equals than check (such
   * as <= 'value')
   */
  @Override
  public Condition lessOrEqual(T value) {
    return compare(Comparator.LESS_OR_EQUAL, value);
  }

  /**
   * @see #lessOrEqual(Object)
   */
  @Override
  public Condition le(T value) {
    return lessOrEqual(value);
  }

  /**
   * @param value
   * @return Condition object representing a greater than check (such as > 'value')
   */
  @Override
  public Condition greaterThan(T value) {
    return compare(Comparator.GREATER, value);
  }

  /**
   * @see #greaterThan(Object)
   */
  @Override
  public Condition gt(T value) {
    return greaterThan(value);
  }

  /**
   * @param value
   * @return Condition object representing a greater than or equals check (such as x >= 'value')
   */
  @Override
  public Condition greaterOrEqual(T value) {
    return compare(Comparator.GREATER_OR_EQUAL, value);
  }

  /**
   * @see #greaterOrEqual(Object)
   */
  @Override
  public Condition ge(T value) {
    return greaterOrEqual(value);
  }

  /**
   * @return A condition object representing "IS NULL"
   */
  @Override
  public Condition isNull() {
    return new IsNullCondition(this, Comparator.IS_NULL);
  }

  /**
   * @return A condition object representing "IS NOT NULL"
   */
  @Override
  public Condition isNotNull() {
    return new IsNullCondition(this, Comparator.IS_NOT_NULL);
  }

    @Override
    public final Condition compare(Comparator comparator, T value) {
        return new CompareCondition<>(this, value, comparator);
    }

  @Override
  public Condition in(Collection<?> values) {
    return new CompareCondition<>(this, values, Comparator.IN);
  }

  @Override
  public Condition in(T... values) {
    return new CompareCondition<>(this, Arrays.asList(values), Comparator.IN);
  }

  @Override
  public Condition notIn(T[] values) {
    return new CompareCondition<>(this, Arrays.asList(values), Comparator.NOT_IN);
  }


  @Override
  public String toString() {
    return "SimpleField{" +
            "name='" + name + '\'' +
            ", dbFieldType=" + dbFieldType +
            '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SimpleField<?> that = (SimpleField) o;

    return !(name != null ? !name.equals(that.name) : that.name != null);

  }

  @Override
  public int hashCode() {
    return name != null ? name.hashCode() : 0;
  }
}
