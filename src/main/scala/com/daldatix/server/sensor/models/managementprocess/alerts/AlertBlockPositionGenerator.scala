/*
 * Hands out consecutive Int positions from a mutable counter held by each instance.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts

class AlertBlockPositionGenerator(initialValue: Int = 0) {
  private var counter: Int = initialValue

  /**
   * Returns the current value and then increments it, so a generator starting at 0 yields 0, 1, 2.
   */
  def next: Int = {
    val value = counter
    counter += 1
    value
  }
}

object AlertBlockPositionGenerator {
  def withInitialValue(init: Int) = new AlertBlockPositionGenerator(init)
}
