package com.daldatix.server.rules.library

/**
 * What a simple metric condition asserts about its metric.
 */
trait MetricPredicateNode extends ASTNode
