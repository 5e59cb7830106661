package com.daldatix.timeseriesstore

/**
 * Tags map a tag key to its value. Datapoint values are Doubles.
 */
package object model {

  /** Type for tag maps. */
  type Tags = Map[String, String]

  /** Type for datapoint values. */
  type Value = Double

}
