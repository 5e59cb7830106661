/*
 * Keeps rules in memory in a concurrent TrieMap keyed by metadata name, so calls from several
 * threads need no extra locking.
 */
package com.daldatix.server.rules.dao

import com.daldatix.server.rules.Rule

import scala.collection.concurrent.TrieMap

/**
 * An in-memory implementation of [[com.daldatix.server.rules.dao.RulesDao]].
 *
 */
class InMemoryRulesDao extends RulesDao {
  private val rules = TrieMap[String, Rule]()

  override def create(rule: Rule): Unit = {
    // putIfAbsent keeps the first rule stored under a name, and a later create with that name is
    // ignored.
    rules.putIfAbsent(rule.metadata.name, rule)
  }

  override def get(id: String): Option[Rule] = {
    rules.get(id)
  }

  override def getAll(): Seq[Rule] = {
    rules.values.toSeq
  }

  override def deleteAll(): Unit = {
    rules.clear()
  }
}
