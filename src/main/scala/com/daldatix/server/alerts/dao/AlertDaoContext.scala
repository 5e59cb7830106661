/*
 * Holds the alert DAO's size limits, whether the search reindex task should run, and how often it
 * reindexes. The companion builds all five values from a Typesafe configuration under the "alerts"
 * keys, plus an optional "test-mode" flag.
 */
package com.daldatix.server.alerts.dao

import com.daldatix.utils.common.boot.config.{ConfigLoader, TypesafeConfiguration}

import scala.concurrent.duration.FiniteDuration

/**
 * Settings and limits that are related to DAO
 */
case class AlertDaoContext(
                            fetchSizeLimit: Int,
                            notesSizeLimit: Int,
                            notesCountLimit: Int,
                            shouldRunIndexTask: Boolean,
                            reindexInterval: FiniteDuration)

object AlertDaoContext {

  def apply(config: TypesafeConfiguration): AlertDaoContext = {
    // The reindex flag is false only when "test-mode" is present and true and
    // "alerts.should-reindex-search" is present and false. For example, test-mode=true with no
    // should-reindex-search key still yields true.
    AlertDaoContext(
      config.getInt("alerts.fetch-size-limit"),
      config.getInt("alerts.notes-size-limit"),
      config.getInt("alerts.notes-count-limit"),
      !config.has("test-mode") || !config.get("test-mode")(ConfigLoader.booleanLoader) || !config.has("alerts.should-reindex-search") || config.get("alerts.should-reindex-search")(ConfigLoader.booleanLoader),
      config.getDuration("alerts.reindex-interval"))
  }
}
