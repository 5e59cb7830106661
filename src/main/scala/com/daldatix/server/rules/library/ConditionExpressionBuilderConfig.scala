/*
 * Empty case class with no fields, so every instance equals every other.
 */
package com.daldatix.server.rules.library

case class ConditionExpressionBuilderConfig()
