/*
 * An ASTNode combining an AggregationSpecifier, tag names and optional alert-items id.
 */
package com.daldatix.server.rules.library

case class TagsAggregation(aggregationSpecifier: AggregationSpecifier, tagNames: Seq[String], alertItemsId: Option[String]) extends ASTNode
