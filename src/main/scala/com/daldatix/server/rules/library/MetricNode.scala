/*
 * AST leaf holding a metric's name and its MetricType; case-class equality compares both fields.
 */
package com.daldatix.server.rules.library

case class MetricNode(metricName: String, metricType: MetricType) extends ASTNode
