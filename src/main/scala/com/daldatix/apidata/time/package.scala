/*
 * Turns a TimeSpan into a FiniteDuration of equal milliseconds.
 */
package com.daldatix.apidata

import scala.concurrent.duration._

package object time {
  def timespanToFiniteDuration(timeSpan: TimeSpan): FiniteDuration = timeSpan.toMilliseconds.millis
}
