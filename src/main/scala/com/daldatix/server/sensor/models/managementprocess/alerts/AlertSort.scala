package com.daldatix.server.sensor.models.managementprocess.alerts

import com.daldatix.server.sensor.models.managementprocess.alerts.AlertSort.SortOrder

/**
 * The alert field to sort by and the direction.
 */
case class AlertSort(sortBy: AlertField, sortOrder: SortOrder.Value) {
  def getSortBy: AlertField = sortBy

  def isAscending: Boolean = sortOrder == SortOrder.ASCENDING
}

object AlertSort {

  object SortOrder extends Enumeration {
    val ASCENDING, DESCENDING = Value
  }

}
