/*
 * Defines two immutable data records: an issue with string attributes, optional Joda timestamps
 * and alerts, and a rule identifier paired with a flag.
 */
package com.daldatix.apidata.issue

import org.joda.time.DateTime

/**
 * Leaving out alerts gives an empty Seq, and either timestamp may be None.
 */
case class AggregatedIssue(id: String,
                           name: String,
                           attributes: Map[String, String],
                           createdAt: Option[DateTime],
                           updatedAt: Option[DateTime],
                           resolved: Boolean,
                           alerts: Seq[String] = Seq())

case class RuleForAggregation(ruleId: String, canOpen: Boolean)
