package com.daldatix.utils.common.sql

/**
 * Some SQL DB queries are better off being read periodically and cached in-memory for long periods of time.
 *
 * This trait is intended to be implemented by such DAOs.
 */
trait CachedSqlDao {

  /**
   * Execute the query and cache its data.
   */
  def load(): Unit

}
