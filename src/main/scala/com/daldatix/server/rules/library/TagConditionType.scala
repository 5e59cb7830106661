/*
 * Singleton ConditionType with no fields, so its singleton type can serve as T for condition
 * nodes.
 */
package com.daldatix.server.rules.library

case object TagConditionType extends ConditionType
