package com.daldatix.timeseriesstore.model

/**
 * The type of data-source that generated a time series.
 */
trait DsType
