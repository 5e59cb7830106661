/*
 * Builds rule-engine expressions and conditions for rules, and walks parsed metric condition trees
 * to collect what they reference. The trait is mixed into a Rule and turns ParameterDefinitions
 * into dynamic parameter expressions with constant defaults. It also builds comparison and
 * time-series status conditions and formats values, handing shared logic to the companion object.
 * The companion's traversal helpers recurse through Not, And and Or nodes, skip true and false
 * leaves, and apply a caller-supplied function to each basic leaf. Their results are unioned into
 * a Set, so duplicate names collapse.
 */
package com.daldatix.server.rules.library

import com.daldatix.apidata.metrics.GlobalTags
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.expressions._
import com.daldatix.ruleengine.expressions.conditions._
import com.daldatix.ruleengine.expressions.core.{ConstantExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.data.{SelectTimeSeriesExpression, TimeSeriesExpression}
import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.server.common.data.conditions.{Equals, Or, TagsStoreCondition}
import com.daldatix.server.common.data.TimeSeriesDao
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules.config.expressions.DynamicParameterExpression
import com.daldatix.server.rules.library.yamlrules.{AlertItemsDescriptor, ConfigurationParameterType, DoubleParameterType, StringParameterType, TemplateStringHelper}
import com.daldatix.server.rules.{Rule, ThresholdDirection}
import com.typesafe.scalalogging.Logger
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormat, DateTimeFormatter}

trait RuleHelper {
  // The self-type restricts mixing to Rule, which supplies the metadata read by getHeadline and
  // the logger passed to every StatusTreeExpression below.
  this: Rule =>

  /**
   * Given a parameter definition, will return a matching parameter extraction expression.
   * @param parameter The parameter to be extracted.
   */
  protected def getParameter[A <% Ordered[A]](parameter: ParameterDefinition) = {
    // The casts to OptionalExpression[A] are unchecked because of erasure, so the caller's A must
    // match the UI type: Double for DOUBLE, Int for INTEGER, TimeSpan for TIMESPAN. Every other UI
    // type yields a constant null made noneable.
    parameter.getUiType match {
      case ParameterDefinition.UIType.DOUBLE => getParameterDouble(parameter).asInstanceOf[OptionalExpression[A]]
      case ParameterDefinition.UIType.INTEGER => getParameterInt(parameter).asInstanceOf[OptionalExpression[A]]
      case ParameterDefinition.UIType.TIMESPAN => getParameterTimeSpanForTimeSeries(parameter).asInstanceOf[OptionalExpression[A]]
      case _ => new ConstantExpression[A](null.asInstanceOf[A]).noneable
    }
  }

  /**
   * Invokes the companion-object method, this method is here for convenience, so you don't need to import the companion object
   */
  protected def getParameterDouble(parameter: ParameterDefinition) = {
    // Delegating here means rules and code holding only a name and a default build Double
    // parameters through the same path.
    RuleHelper.getParameterDouble(parameter.getName, parameter.getDefaultValue.asDouble())
  }

  protected def getParameterInt(parameter: ParameterDefinition) = {
    DynamicParameterExpression.withConstantDefault(parameter.getName(), parameter.getDefaultValue().asInteger()).noneable
  }

  protected def getParameterTimeSpanForTimeSeries(parameter: ParameterDefinition) = {
    DynamicParameterExpression.withConstantDefault(parameter.getName(), parameter.getDefaultValue().asTimeSpan()).noneable
  }

  /**
   * Unlike the ForTimeSeries variant, this one is not made noneable, so it gives a plain
   * Expression[TimeSpan].
   */
  protected def getParameterTimeSpanForRule(parameter: ParameterDefinition): Expression[TimeSpan] = {
    DynamicParameterExpression.withConstantDefault(parameter.getName(), parameter.getDefaultValue().asTimeSpan())
  }

  def scopableStringFormatExpression(format: String, exprs: Expression[_]*): ScopableExpression[String] = RuleHelper.scopableStringFormatExpression(format, exprs: _*)

  /**
   * Joda's DateTime(long) uses the JVM default time zone, so text produced with this pattern
   * depends on that zone. The hours are 24-hour and the precision is whole seconds.
   */
  val dateFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

  // Converts an expression which is Option[TimeSpan] to a String expression formatting the timespan as date time
  protected def timeSpanToDateExpression(dateMetric: Expression[Option[TimeSpan]]): Expression[Option[String]] = {
    new Expression[Option[String]] {
      override def eval(time: Long): Option[String] = {
        dateMetric.eval(time) match {
          // The TimeSpan is read as milliseconds since the epoch; for example, 0 ms in a UTC zone
          // prints "1970-01-01 00:00:00". A None, or a Some holding anything else, gives None.
          case Some(x: TimeSpan) => Some(dateFormat.print(new DateTime(x.toMilliseconds)))
          case _ => None
        }
      }

      // Declaring dateMetric as the sole argument exposes the wrapped expression as this
      // expression's only dependency.
      override def args: Set[Expression[_]] = Set(dateMetric)
    }
  }

  def getHeadline(): Expression[String] = {
    // The lazy ".*?" removes only the shortest prefix ending in ": ", so "Vendor: Disk: Full"
    // becomes "Disk: Full". A name without ": " is returned unchanged.
    new ConstantExpression(metadata.friendlyName.replaceFirst(".*?\\: ", ""))
  }

  protected def withTagsCondition(firstKey: String, keys: String*) : TagsStoreCondition = {
    // firstKey is appended after the others, so the condition order is keys..., firstKey. Each key
    // becomes an equality test on the metric-name tag.
    val conditions = (keys :+ firstKey) map { e => Equals(GlobalTags.MetricNameTag, e) }
    // A single key needs no Or wrapper. Two or more keys are ORed with the non-redundant hint set.
    if (conditions.length == 1) conditions(0) else Or(conditions, nonRedundantHint = true)
  }

  /**
   * ABOVE maps to first >= second and every other direction to first < second, so the two cases
   * are exact complements. With a threshold of 80, a value of 80 passes ABOVE and fails the other
   * direction.
   */
  protected def generateCompareCondition[A, B](direction: ThresholdDirection, first: Expression[Option[A]], second: Expression[Option[B]])(implicit toOrdered: A => Ordered[A], ev: A =:= B): CompareCondition[A, B] = {
    direction match {
      case ThresholdDirection.ABOVE => new GreaterThanOrEqual[A, B](first, second)
      case _ => new LesserThan[A, B](first, second)
    }
  }

  /**
   * The result is true unless the device is passive and passive-link-state is 0 at the same time.
   * If either status tree yields nothing, orElse makes that side false, which makes the And false
   * and the whole condition true.
   */
  protected def generateDevicePassiveAndPassiveLinkStateCondition(ts: TimeSeriesDao): Not = {
    Not(And(
      // Device should NOT be passive
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](ts, Set("device-is-passive"), denseOnly = false),
        TimeSeriesExpression[Double]("device-is-passive").last.is(1)
      )(logger).withoutInfo().asCondition().orElse(Some(false)),

      // passive-link-state should NOT be 0
      StatusTreeExpression(
        SelectTimeSeriesExpression[Double](ts, Set("passive-link-state"), denseOnly = false),
        TimeSeriesExpression[Int]("passive-link-state").last.is(0)
      )(logger).withoutInfo().asCondition().orElse(Some(false))
    ))
  }

  protected def generateNetworkInterfaceAdminStateCondition(ts: TimeSeriesDao, expected: Double): OptionalExpression[Boolean] = {
    // Passing positive = false tests that the last admin state differs from expected. A missing
    // value still falls back to true.
    RuleHelper.networkInterfaceAdminState(ts, expected, false)(logger)
  }
}

object RuleHelper {

  /**
   * Captures the field name of a placeholder in the named group scopeField; for example,
   * ${scope("host")} gives "host".
   */
  val scopeVarPattern =  "\\$\\{scope\\(\"([^\"]+)\"\\)\\}".r("scopeField")

  def scopableStringFormatExpression(format: String, exprs: Expression[_]*): ScopableExpression[String] = {
    new ScopableStringFormatExpression(format, exprs)
  }

  def getParameterDouble(parameterName: String, parameterDefaultValue: Double) = {
    DynamicParameterExpression.withConstantDefault(parameterName, parameterDefaultValue).noneable
  }

  def getParameterString(parameterName: String, parameterDefaultValue: String) = {
    DynamicParameterExpression.withConstantDefault(parameterName, parameterDefaultValue).noneable
  }

  def createComplexStringConstantExpression(value: String) : Expression[Option[Map[String,String]]] = {
    new ConstantExpression[Option[Map[String, String]]](Some(Map("value" -> value)))
  }

  def createEmptyComplexArrayConstantExpression() : Expression[Option[Seq[Map[String,String]]]] = {
    new ConstantExpression[Option[Seq[Map[String, String]]]](Some(Seq()))
  }

  def networkInterfaceAdminState(ts: TimeSeriesDao, expected: Double, positive: Boolean = true)(logger: Logger): OptionalExpression[Boolean] = {
    val selectState = SelectTimeSeriesExpression[Double](ts, Set("network-interface-admin-state"), denseOnly = false)
    val lastStateValue = TimeSeriesExpression[Double]("network-interface-admin-state").last
    // The positive flag selects equality or inequality against expected on the most recent sample
    // of the series.
    val stateValueCondition = if (positive) lastStateValue.is(expected) else lastStateValue.isNot(expected)
    // When the series or its value is absent, orElse(Some(true)) makes the condition pass instead
    // of yielding None.
    StatusTreeExpression(
      selectState,
      stateValueCondition
    )(logger).withoutInfo().asCondition().orElse(Some(true))
  }

  /**
   * Not nodes are descended without inverting anything, so leaves under a negation are collected
   * like any others. Empty And or Or nodes contribute nothing.
   */
  private def recursivelyIterateOnSimpleMetricCondition[T](condition: ConditionNode[SimpleMetricConditionType.type], f: BasicSimpleMetricConditionNode => Set[T]): Set[T] = {
    condition match {
      case notNode: NotNode[SimpleMetricConditionType.type] => recursivelyIterateOnSimpleMetricCondition(notNode.innerNode, f)
      case andNode: AndNode[SimpleMetricConditionType.type] => andNode.innerNodes.flatMap(recursivelyIterateOnSimpleMetricCondition(_, f)).toSet
      case orNode: OrNode[SimpleMetricConditionType.type] => orNode.innerNodes.flatMap(recursivelyIterateOnSimpleMetricCondition(_, f)).toSet
      case TrueSimpleMetricConditionNode => Set.empty
      case FalseSimpleMetricConditionNode => Set.empty
      case n: BasicSimpleMetricConditionNode => f(n)
    }
  }

  /**
   * This mirrors the simple-condition traversal, but its leaves are full metric nodes; it has the
   * same Not, empty-node and de-duplication behaviour.
   */
  private def recursivelyIterateOnFullMetricCondition[T](condition: ConditionNode[FullMetricConditionType.type], f: BasicFullMetricConditionNode => Set[T]): Set[T] = {
    condition match {
      case notNode: NotNode[FullMetricConditionType.type] => recursivelyIterateOnFullMetricCondition(notNode.innerNode, f)
      case andNode: AndNode[FullMetricConditionType.type] => andNode.innerNodes.flatMap(recursivelyIterateOnFullMetricCondition(_, f)).toSet
      case orNode: OrNode[FullMetricConditionType.type] => orNode.innerNodes.flatMap(recursivelyIterateOnFullMetricCondition(_, f)).toSet
      case TrueFullMetricConditionNode => Set.empty
      case FalseFullMetricConditionNode => Set.empty
      case n: BasicFullMetricConditionNode => f(n)
    }
  }

  def getAllMetricsFromSimpleMetricsCondition(condition: ConditionNode[SimpleMetricConditionType.type], metricType: MetricType): Set[String] = {
    // Only leaves whose metric type equals metricType contribute their metric name. A name used by
    // several leaves appears once.
    recursivelyIterateOnSimpleMetricCondition(condition, node => if (node.metricNode.metricType == metricType) Set(node.metricNode.metricName) else Set.empty)
  }

  def getAllAlertItemIdsFromFullMetricsCondition(condition: ConditionNode[FullMetricConditionType.type]): Set[String] = {
    // Each leaf's alertItemsId is turned into a set, so leaves without an id contribute nothing.
    recursivelyIterateOnFullMetricCondition(condition, _.tagsAggregation.alertItemsId.toSet)
  }

  def getAllConfigParametersFromFullMetricsCondition(condition: ConditionNode[FullMetricConditionType.type]): Set[(String, Option[ConfigurationParameterType])] = {
    // Each full leaf is reached through its nested simple condition, and that condition's
    // parameters are collected by the simple-condition walker.
    recursivelyIterateOnFullMetricCondition(condition, node => getAllConfigParametersFromSimpleMetricsCondition(node.simpleMetricCondition))
  }

  /**
   * String and Double parameter nodes report their type. Untyped parameter nodes report None for
   * the type, and any other constant is not a parameter, so it yields None overall.
   */
  private def getConfigParameterFromConstantNode(constantNode: ConstantNode): Option[(String, Option[ConfigurationParameterType])] = constantNode match {
    case n: StringConfigurationParameterNode => Some(n.parameterName -> Some(StringParameterType))
    case n: DoubleConfigurationParameterNode => Some(n.parameterName -> Some(DoubleParameterType))
    case n: UntypedConfigurationParameterNode => Some(n.parameterName -> None)
    case _ => None
  }

  def getAllMetricTagsFromSimpleMetricsCondition(condition: ConditionNode[SimpleMetricConditionType.type]): Set[String] = {
    recursivelyIterateOnSimpleMetricCondition[String](condition, node => Set.empty)
  }

  def getAllConfigParametersFromSimpleMetricsCondition(condition: ConditionNode[SimpleMetricConditionType.type]): Set[(String, Option[ConfigurationParameterType])] = {
    // Only predicates holding constant operands can reference parameters. The EqualsAsSet, IsEmpty
    // and RegexMatch predicates contribute nothing, while InStrings checks each of its values.
    recursivelyIterateOnSimpleMetricCondition(condition, node => node.metricPredicateNode match {
      case n: ComparisonPredicateNode => getConfigParameterFromConstantNode(n.literal).toSet
      case n: ContainsStringPredicateNode => getConfigParameterFromConstantNode(n.value).toSet
      case n: ContainsAtKeyPredicateNode => getConfigParameterFromConstantNode(n.value).toSet
      case n: EndsWithPredicateNode => getConfigParameterFromConstantNode(n.value).toSet
      case _: EqualsAsSetPredicateNode => Set.empty
      case n: InStringsMetricPredicateNode => n.values.flatMap(getConfigParameterFromConstantNode).toSet
      case IsEmptyPredicateNode => Set.empty
      case _: RegexMatchPredicateNode => Set.empty
      case n: StartsWithPredicateNode => getConfigParameterFromConstantNode(n.value).toSet
    })
  }

  /**
   * This is true as soon as any basic leaf exists, whether or not it is negated. exists stops at
   * the first match, and And or Or nodes with no children count as having no metrics.
   */
  def hasMetrics(condition: ConditionNode[SimpleMetricConditionType.type]): Boolean = {
    condition match {
      case notNode: NotNode[SimpleMetricConditionType.type] => hasMetrics(notNode.innerNode)
      case andNode: AndNode[SimpleMetricConditionType.type] => andNode.innerNodes.exists(hasMetrics)
      case orNode: OrNode[SimpleMetricConditionType.type] => orNode.innerNodes.exists(hasMetrics)
      case TrueSimpleMetricConditionNode => false
      case FalseSimpleMetricConditionNode => false
      case n: BasicSimpleMetricConditionNode => true
    }
  }

  def getAllReferencesFromAlertItems(alertItemsDescriptor: AlertItemsDescriptor, sectionName: String): Seq[String] = {
    // The description template is read before the headline template. The result is a Seq, so a key
    // used in both templates appears twice, and a template without sectionName contributes
    // nothing.
    Seq(alertItemsDescriptor.descriptionTemplate, alertItemsDescriptor.headlineTemplate).flatMap(template => {
      TemplateStringHelper.getKeysUsed(template).getOrElse(sectionName, Set.empty)
    })
  }
}
