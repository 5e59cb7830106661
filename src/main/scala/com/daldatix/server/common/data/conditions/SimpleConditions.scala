/*
 * Leaf tag conditions that test whether a key equals a value or whether a key is present; each one
 * equals only a condition of its own kind with equal fields.
 */
package com.daldatix.server.common.data.conditions

case class Equals(key: String, value: String) extends TagsStoreCondition {
  /**
   * For example, Equals("env", "prod") prints as env==prod.
   */
  override def toString = s"$key==$value"

  override protected def equalsWithoutRedundancies(other: TagsStoreCondition): Boolean = other match {
    case that: Equals => (that canEqual this) && key == that.key && value == that.value
    case _ => false
  }
}

case class Exists(key: String) extends TagsStoreCondition {
  override protected def equalsWithoutRedundancies(other: TagsStoreCondition): Boolean = other match {
    case that: Exists => (that canEqual this) && key == that.key
    case _ => false
  }
}
