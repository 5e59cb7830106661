package com.daldatix.server.sensor.dal.query;

import java.util.Collection;

/**
 * Describes a single Table field.
 *
 */
public interface Field<T> {

  /**
   * @return field name
   */
  String getName();

  /**
   * @return field type
   */
  DbFieldType getType();


	/**
	 * @param value
	 * @return Condition object representing an equality check (such as x =
	 *         'value))
	 */
	Condition equal(T value);

	/**
	 * @see {@link #equal(Object)}
	 */
	Condition eq(T value);

	/**
	 * @param value
	 * @return Condition object representing an NOT equals check (such as !=
	 *         'value)
	 */
	Condition notEqual(T value);

	/**
	 * @see {@link #notEqual(Object)}
	 */
	Condition ne(T value);

	/**
	 * @param value
	 * @return Condition object representing a less than that check (such as <
	 *         'value')
	 */
	Condition lessThan(T value);

	/**
	 * @see {@link #lessThan(Object)}
	 */
	Condition lt(T value);

	/**
	 * @param value
	 * @return Condition object representing a less or equals than check (such
	 *         as <= 'value')
	 */
	Condition lessOrEqual(T value);

	/**
	 * @see {@link #lessOrEqual(Object)}
	 */
	Condition le(T value);

	/**
	 * @param value
	 * @return Condition object representing a greater than check (such as > 'value')
	 */
	Condition greaterThan(T value);

	/**
	 * @see {@link #greaterThan(Object)}
	 */
	Condition gt(T value);

	/**
	 * @param value
	 * @return Condition object representing a greater than or equals check (such as x >= 'value')
	 */
	Condition greaterOrEqual(T value);

	/**
	 * @see {@link #greaterOrEqual(Object)}
	 */
	Condition ge(T value);

	Condition compare(Comparator comparator, T value);
	
	/**
	 * @return Condition object representing an IN check
	 */
	Condition in(Collection<?> values);

	Condition in(T ... values);
	
	/**
	 * @return Condition object representing a NOT IN check
	 */
	Condition notIn(T ... values);

	/**
	 * @return A condition object representing "IS NULL"
	 */
	Condition isNull();

	/**
	 * @return A condition object representing "IS NOT NULL"
	 */
	Condition isNotNull();

}
