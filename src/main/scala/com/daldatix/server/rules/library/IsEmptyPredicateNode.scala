/*
 * MetricPredicateNode with no fields, declared as a case object so every use refers to one shared
 * instance.
 */
package com.daldatix.server.rules.library

case object IsEmptyPredicateNode extends MetricPredicateNode {}
