/*
 * Evaluates a rule at a given time into a StatusTree by rewriting the rule's expression tree
 * before evaluating it. Only PerDeviceRule instances are accepted, and each one's device selection
 * is first widened to also read vendor and OS as optional keys. The rewritten rule then goes to a
 * concrete executor. copyTree and copyCollection build decorating rules that keep the delegate's
 * metadata but transform the tree, or just the collection its ForExpression iterates over. One
 * executor narrows devices by availability, per-rule disabling and stored configuration using the
 * DAOs it is given. The other loads a fixed input into fresh in-memory DAOs and applies a
 * configuration scope built from that input.
 */
package com.daldatix.server.rules.manager

import com.daldatix.ruleengine.expressions._
import com.daldatix.ruleengine.expressions.core._
import com.daldatix.ruleengine.expressions.data.SelectTagsExpression
import com.daldatix.server.common.data._
import com.daldatix.ruleengine._
import com.daldatix.ruleengine.Scope.ScopeValueHelper
import com.daldatix.server.common.{GlobalRuleConfigurationSet, ParameterValue}
import com.daldatix.server.rules.config.ConfigurationSetService
import com.daldatix.server.rules.config.expressions._
import com.daldatix.server.rules.dao.RulesDisableDao
import com.daldatix.server.rules.data.{SimpleMemoryDevicesDao, SimpleMemoryMetaDao, SimpleMemorySnapshotsDao, SimpleMemoryTimeSeriesDao}
import com.daldatix.server.rules.library.PerDeviceRule
import com.daldatix.server.rules.rulerunner.{RuleExecutionInput, RuleExecutionSnapshotInput, RuleExecutionTimeSeriesInput}
import com.daldatix.server.rules.{OsKey, Rule, RuleContext, RuleMetadata, Vendor}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration

import scala.collection.JavaConversions._

trait RuleExecutor {
  @throws[EvaluationException]
  def execute(rule: Rule, time: Long): StatusTree
}

trait PerDeviceRuleExecutor extends RuleExecutor {

  import PerDeviceRuleExecutor._

  /**
   * Any other rule type fails with UnsupportedOperationException, not EvaluationException.
   */
  def execute(rule: Rule, time: Long): StatusTree = rule match {
    case standardRule: PerDeviceRule =>
      execute(withOptionalVendorAndOs(standardRule), time)
    case _ =>
      throw new UnsupportedOperationException("Unknown rule type")
  }

  protected def execute(rule: PerDeviceRule, time: Long): StatusTree

  /**
   * Each expressionTree call rebuilds the delegate's tree and passes it through copy, so the
   * transformation is applied lazily per context.
   */
  protected def copyTree(rule: PerDeviceRule)(copy: StatusTreeExpression => StatusTreeExpression): PerDeviceRule = {
    new ExtendedPerDeviceRule(rule) {
      override def expressionTree(context: RuleContext) =
        copy(delegate.expressionTree(context))
    }
  }

  /**
   * Only the collection is swapped and the per-item evaluator is kept. Repeated calls therefore
   * stack, each adding one layer around the previous collection.
   */
  protected def copyCollection(rule: PerDeviceRule)(copy: Expression[Set[Scope.Scope]] => Expression[Set[Scope.Scope]]): PerDeviceRule = {
    copyTree(rule) { tree =>
      new StatusTreeExpression(
        new ForExpression(
          copy(tree.statusesEvaluator.collection),
          tree.statusesEvaluator.evaluator))
    }
  }

  private def withOptionalVendorAndOs(rule: PerDeviceRule): PerDeviceRule =
    copyTree(rule) { tree =>
      val forDevice = tree.statusesEvaluator
      // This cast throws ClassCastException unless the collection is a SelectTagsExpression. It
      // runs before any executor wrapping, while the collection is still the rule's own.
      val selectDevices = forDevice.collection.asInstanceOf[SelectTagsExpression]
      // Set union, so keys that are already optional are not duplicated.
      val optionalKeys = selectDevices.optionalKeys ++ Set(Vendor, OsKey)
      val selectDevicesWithVendorAndOs = selectDevices.copy(optionalKeys = optionalKeys)
      new StatusTreeExpression(new ForExpression(selectDevicesWithVendorAndOs, forDevice.evaluator))
    }
}

object PerDeviceRuleExecutor {

  private abstract class ExtendedPerDeviceRule(protected val delegate: PerDeviceRule) extends PerDeviceRule {
    override def metadata: RuleMetadata = delegate.metadata
  }

}

class PerAllowedDeviceRuleExecutor(
                                    metaDao: TagsStoreDao,
                                    tsDao: TimeSeriesDao,
                                    snapshotsDao: SnapshotsDao,
                                    devicesDao: DevicesDao,
                                    rulesDisableDao: RulesDisableDao,
                                    configurationSetService: ConfigurationSetService
                                  ) extends PerDeviceRuleExecutor {

  override protected def execute(rule: PerDeviceRule, time: Long): StatusTree = {
    val context = new RuleContext(metaDao, tsDao, snapshotsDao, devicesDao)

    // Because withConfiguration wraps the result of withOnlyAvailableDevices, the collection nests
    // as configuration around disabled-devices around available-devices around the original
    // selection.
    val allowedRule = withConfiguration(withOnlyAvailableDevices(rule))
    allowedRule.expressionTree(context).eval(time)
  }

  private def withOnlyAvailableDevices(rule: PerDeviceRule): PerDeviceRule =
    copyCollection(rule) { collection =>
      // The availability filter sits innermost, and the disabled-devices filter for this rule's
      // name wraps it.
      val monitoredOnly = new AvailableDevicesFilterExpression(devicesDao, collection)
      new RuleSpecificDisabledDevicesExpression(rule.metadata.name, rulesDisableDao, monitoredOnly)
    }

  private def withConfiguration(rule: PerDeviceRule): PerDeviceRule =
    copyCollection(rule) { collection =>
      new RuleConfigurationExpression(rule.metadata.name, configurationSetService, collection, rule.metadata.disableGlobalRuleSet)
    }

}

class FixedInputRuleExecutor(input: RuleExecutionInput, config: TypesafeConfiguration)
  extends PerDeviceRuleExecutor {
  import com.daldatix.server.common.GlobalizedParameterValue._

  /**
   * New in-memory stores are built on every call, so nothing from one execution is seen by the
   * next.
   */
  override protected def execute(rule: PerDeviceRule, time: Long): StatusTree = {
    val metaDao = new SimpleMemoryMetaDao
    val tsDao = new SimpleMemoryTimeSeriesDao(config)
    val snapshotsDao = new SimpleMemorySnapshotsDao
    val devicesDao = new SimpleMemoryDevicesDao

    for (device <- input.devices) {
      val deviceId = device.id
      val deviceTags = device.tags
      val monitored = device.monitored

      metaDao.addDevice(deviceId, deviceTags)
      devicesDao.updateDevice(deviceId, monitored)

      for (metric <- device.metrics) {
        metric match {
          case ts: RuleExecutionTimeSeriesInput[_] =>
            // Every metric is stored at the evaluation time, so the rule sees the input as current
            // data.
            tsDao.add[Any](deviceId, ts.name, ts.tags, time, ts.data, ts.step, ts.shift)
          case snap: RuleExecutionSnapshotInput[_] =>
            snapshotsDao.add(deviceId, snap.name, snap.tags, time, snap.data)
        }
      }
    }

    val context = new RuleContext(metaDao, tsDao, snapshotsDao, devicesDao)
    val expressionTree = rule.expressionTree(context)
    // The scope must be set before eval so that the input's parameters act as the rule's
    // configuration.
    expressionTree.statusesEvaluator.setScope(configurationScope)
    expressionTree.eval(time)
  }

  /**
   * Computed once per executor from the input's configured parameters, each made globalized with
   * true, with no optional part.
   */
  private val configurationScope = {
    val parameters = input.configuredParameters.mapValues(value => new ParameterValue(value).toGlobalized(true))
    val configuration = GlobalRuleConfigurationSet(0, "", "", parameters, None)
    Scope().withConfiguration(configuration)
  }
}
