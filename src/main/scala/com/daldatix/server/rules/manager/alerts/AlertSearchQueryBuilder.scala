/*
 * Builds the query that looks up the stored alert for a device, a rule unique name and a
 * configuration set, optionally narrowed by an extra condition. The EvaluatedAlert overload
 * derives the configuration set from the alert kind and delegates to the general overload.
 */
package com.daldatix.server.rules.manager.alerts

import java.util.UUID

import com.daldatix.server.rules.manager.alerts.entities.{EvaluatedAlert, RuleAlert, SystemAlert}
import com.daldatix.server.sensor.dal.query.Condition
import com.daldatix.server.sensor.dal.query.QueryDSL._
import com.daldatix.server.sensor.models.managementprocess.alerts.{AlertField, AlertQuery, AlertSort}
import com.daldatix.server.sensor.models.managementprocess.alerts.AlertSort.SortOrder

object AlertSearchQueryBuilder {
  def from(evaluatedAlert: EvaluatedAlert): AlertQuery = {
    val configurationSet = evaluatedAlert match {
      case ruleAlert: RuleAlert => Some(ruleAlert.configurationSetId)
      case _: SystemAlert => None
    }

    from(evaluatedAlert.deviceId, evaluatedAlert.ruleUniqueName, configurationSet)
  }

  /**
   * deviceId must be a UUID string, because UUID.fromString throws IllegalArgumentException
   * otherwise.
   */
  def from(deviceId: String, ruleId: String, configurationSet: Option[Long], predicate: Option[Condition] = None): AlertQuery = {
    val configurationSetFilter = configurationSet match {
      case Some(csid) => longField(AlertField.ConfigurationSet) eq csid
      // With no configuration set, the filter requires the field to be null. System alerts
      // therefore match only alerts stored without one.
      case None => longField(AlertField.ConfigurationSet) isNull
    }

    val baseFilter = (uuidField(AlertField.AssociatedModel) eq UUID.fromString(deviceId)) and
      (stringField(AlertField.AutomationPolicyItemUniqueName) eq ruleId) and
      configurationSetFilter

    val filter = predicate match {
      case None => baseFilter
      case Some(prd) => baseFilter and prd
    }

    // Results are sorted by last revalidated date, newest first, with 1 and 0 passed as the
    // remaining query arguments.
    new AlertQuery(filter, 1, 0, AlertSort(AlertField.LastRevalidatedDate, SortOrder.DESCENDING))
  }
}
