package com.daldatix.timeseriesstore.exceptions

/**
  * Thrown when trying to write a value whose type is not compatible with existing records
  */
case class TSDBIncompatibleTypeException(message : String) extends RuntimeException(message)
