/*
 * Marker bounding ConditionNode's type parameter, which tags the condition's kind.
 */
package com.daldatix.server.rules.library

trait ConditionType
