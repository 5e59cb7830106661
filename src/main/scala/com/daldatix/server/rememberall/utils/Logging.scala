/*
 * Mixers get a lazily created logger named by their runtime class.
 */
package com.daldatix.server.rememberall.utils

import org.slf4j.LoggerFactory

trait Logging {
  protected lazy val logger = LoggerFactory.getLogger(this.getClass.getName)
}
