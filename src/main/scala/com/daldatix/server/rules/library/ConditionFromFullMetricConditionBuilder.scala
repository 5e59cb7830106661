/*
 * Turns a full-metric condition AST into a rule engine Condition, recursing through Not, And and
 * Or nodes and expanding each basic node into nested status-tree levels. For a basic node it
 * gathers tag names and splits the simple condition's metrics by type. It builds the inner
 * condition with ConditionFromSimpleMetricConditionBuilder, then wraps it in object-array, string
 * and double levels in that order, skipping levels with no metrics. A MutableBoolean shared across
 * these calls makes the first level actually built carry the alert items' secondary info and the
 * minimum issue count. Each built level is also wrapped in a tag selection when any tags were
 * collected.
 */
package com.daldatix.server.rules.library

import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.conditions._
import com.daldatix.ruleengine.expressions.core.StatusTreeExpression.StatusTreeExpressionFactory
import com.daldatix.ruleengine.expressions.core._
import com.daldatix.ruleengine.expressions.data._
import com.daldatix.server.common.data.TagsStoreDao
import com.daldatix.server.rules.RuleContext
import com.daldatix.server.rules.library.yamlrules._
import com.typesafe.scalalogging.Logger

/**
  * A builder for a rule engine condition from an AST built from a condition in a full-metric-condition rule.
  */
class ConditionFromFullMetricConditionBuilder(conditionExpressionBuilderConfig: ConditionExpressionBuilderConfig)(implicit logger: Logger) {
	/**
	  * Build a condition from the given AST.
	  *
	  * @param metricConditionNode   the root node of the AST
	  * @param configParameters      the descriptors of the configuration parameters of the rule
	  * @param idToAlertItemsDescriptor a map of ids to alert items descriptors
	  * @param context               the rule context
	  */
	@throws[BuilderException]
	def buildFromAST(metricConditionNode: ConditionNode[FullMetricConditionType.type],
									 configParameters: Map[String, ConfigurationParameterDescriptor],
									 idToAlertItemsDescriptor: Map[String, AlertItemsDescriptor],
									 context: RuleContext): Condition = {
		// Constants map straight to True and False; Not, And and Or recurse with unchanged
		// arguments, so every basic leaf sees the same config parameters, alert items map and
		// context.
		metricConditionNode match {
			case BasicFullMetricConditionNode(tagsAggregation, simpleMetricCondition) =>
				// alertItemsId is optional; when present it must be a key of the map, otherwise a
				// plain Exception (not a BuilderException) is thrown, so this relies on earlier
				// validation.
				val alertItemsDescriptor = tagsAggregation.alertItemsId.map(alertItemsId => {
					idToAlertItemsDescriptor.getOrElse(alertItemsId, throw new Exception("Should have failed validation"))
				})
				buildTreeForSingleAggregation(tagsAggregation, simpleMetricCondition, alertItemsDescriptor,
					configParameters, context)
			case TrueFullMetricConditionNode => True
			case FalseFullMetricConditionNode => False
			case NotNode(inner) => Not(buildFromAST(inner, configParameters, idToAlertItemsDescriptor, context))
			case AndNode(inners) => And(inners.map(buildFromAST(_, configParameters, idToAlertItemsDescriptor, context)))
			case OrNode(inners) => Or(inners.map(buildFromAST(_, configParameters, idToAlertItemsDescriptor, context)))
		}
	}

	private def createSimpleConditionBuilder(configParameters: Map[String, ConfigurationParameterDescriptor]):
		ConditionFromSimpleMetricConditionBuilder = {
		// Passing Some(configParameters) lets the simple builder resolve double configuration
		// parameter references, which it rejects when it holds None.
		new ConditionFromSimpleMetricConditionBuilder(conditionExpressionBuilderConfig, Some(configParameters))
	}

	/**
	 * Returns previousLevel unchanged for an empty collection, which also leaves the shared flag
	 * set, so the next non-empty level receives the secondary info instead.
	 */
	private def buildTreeLevel(previousLevel: Condition,
												alertItemsDescriptor: Option[AlertItemsDescriptor],
												shouldAddSecondaryInfoAndMinimumIssueCount: MutableBoolean,
												minimumIssueCount: Int,
												tags: Set[String],
												relevantDao: TagsStoreDao,
												collectionToBuildScopeFrom: Set[String],
												scopeCreatingExpression: Set[String] => Expression[Set[Scope]],
												configParameters: Map[String, ConfigurationParameterDescriptor]) = {
		if (collectionToBuildScopeFrom.isEmpty) {
			previousLevel
		} else {
			val statusTreeExpressionFactory = StatusTreeExpression(scopeCreatingExpression(collectionToBuildScopeFrom), previousLevel)(logger = logger)
			val condition = createConditionFromExpressionFactory(statusTreeExpressionFactory, alertItemsDescriptor,
				shouldAddSecondaryInfoAndMinimumIssueCount, minimumIssueCount, configParameters)
			maybeAddTagsToCondition(condition, tags, relevantDao)
		}
	}

	private def maybeAddTagsToCondition(condition: Condition, tags: Set[String], relevantDao: TagsStoreDao): Condition = {
		// With tags, the condition becomes the inner condition of a status tree over tags selected
		// from relevantDao with the data-layer True as filter, built without info and with the
		// default asCondition().
		val conditionWithTagsIfNeeded = if (tags.nonEmpty) {
			StatusTreeExpression(SelectTagsExpression(relevantDao, tags, com.daldatix.server.common.data.conditions.True),
				condition)(logger = logger).withoutInfo.asCondition()
		} else {
			condition
		}

		conditionWithTagsIfNeeded
	}

	/**
	 * While the flag is set, the level gets a headline and description instantiated from the alert
	 * items templates, their title, and minimumIssueCount; with no alert items it still gets
	 * minimumIssueCount but no info. Once the flag is clear, the default asCondition() is used.
	 */
	private def createConditionFromExpressionFactory(statusTreeExpressionFactory: StatusTreeExpressionFactory,
																									 alertItemsDescriptor: Option[AlertItemsDescriptor],
																									 shouldAddSecondaryInfoAndMinimumIssueCount: MutableBoolean,
																									 minimumIssueCount: Int,
																									 configParameters: Map[String, ConfigurationParameterDescriptor]): StatusTreeCondition = {
		val result = {
			if (shouldAddSecondaryInfoAndMinimumIssueCount.value) {
				alertItemsDescriptor.map(alertItems => statusTreeExpressionFactory.withSecondaryInfo(
					headline = TemplateStringHelper.instantiateToExpression(
						alertItems.headlineTemplate,
						configParameters),
					description = TemplateStringHelper.instantiateToExpression(
						alertItems.descriptionTemplate,
						configParameters),
					title = alertItems.title)).getOrElse(
					statusTreeExpressionFactory.withoutInfo).asCondition(minimumIssueCount = minimumIssueCount)
			} else {
				statusTreeExpressionFactory.withoutInfo.asCondition()
			}
		}

		// Clearing the flag after first use confines the secondary info and minimum issue count to
		// one level; without this every built level would get them.
		shouldAddSecondaryInfoAndMinimumIssueCount.value = false
		result
	}

	private def buildTreeForSingleAggregation(tagsAggregation: TagsAggregation,
																						simpleMetricCondition: ConditionNode[SimpleMetricConditionType.type],
																						alertItemsDescriptor: Option[AlertItemsDescriptor],
																						configParameters: Map[String, ConfigurationParameterDescriptor],
																						context: RuleContext) = {
		// Tags are the union of the aggregation's tag names, the tags the simple condition
		// references, and metric-tag references in the alert items templates; the Set drops
		// duplicates.
		val tags = tagsAggregation.tagNames.toSet ++
			RuleHelper.getAllMetricTagsFromSimpleMetricsCondition(simpleMetricCondition) ++
			alertItemsDescriptor.map(alertItems =>
				RuleHelper.getAllReferencesFromAlertItems(alertItems, TemplateStringHelper.MetricTagSection))
				.getOrElse(Seq.empty).toSet

		// Each metric set drives one tree level, and an empty set skips that level.
		val doubleMetrics = RuleHelper.getAllMetricsFromSimpleMetricsCondition(simpleMetricCondition, DoubleMetricType)
		val stringMetrics = RuleHelper.getAllMetricsFromSimpleMetricsCondition(simpleMetricCondition, StringMetricType)
		val objArrayMetrics = RuleHelper.getAllMetricsFromSimpleMetricsCondition(simpleMetricCondition, ObjArrayMetricType)

		// Example: 'any' yields 1 and at-least-k with k = 3 yields 3, used by the first built
		// level; 'all' and percentage aggregations fail the build with NotSupportedException.
		val minimumIssueCount = tagsAggregation.aggregationSpecifier match {
			case AnyAggregation => 1
			case AllAggregation => throw NotSupportedException("'all' aggregation not supported in current rule engine")
			case AtLeastKAggregeation(k) => k
			case AtLeastKPercentAggregation(_) => throw NotSupportedException("'at-least-k%' aggregation not supported in current rule engine")
		}

		val simpleMetricConditionExpression = createSimpleConditionBuilder(configParameters).buildFromAST(simpleMetricCondition)

		// Created anew for each basic node, so every leaf of the AST gets its own first level with
		// info.
		val shouldAddSecondaryInfoAndMinimumIssueCount = new MutableBoolean(true)
		// Levels nest from the inside out: object-array snapshots innermost, then single string
		// snapshots, then double time series outermost. Example: with no object-array metrics,
		// string metric s and double metric d, the string level takes the secondary info and
		// minimum issue count, and the double level wraps it without info.
		val conditionWithObjArrayMetrics = buildTreeLevel(simpleMetricConditionExpression, alertItemsDescriptor,
			shouldAddSecondaryInfoAndMinimumIssueCount, minimumIssueCount, tags, context.snapshotsDao, objArrayMetrics,
			SelectSnapshotsExpression(context.snapshotsDao, _).multi, configParameters)
		val conditionWithStringMetrics = buildTreeLevel(conditionWithObjArrayMetrics, alertItemsDescriptor,
			shouldAddSecondaryInfoAndMinimumIssueCount, minimumIssueCount, tags, context.snapshotsDao,stringMetrics,
			SelectSnapshotsExpression(context.snapshotsDao, _).single, configParameters)
		// Only this level reads from the time-series DAO, and its tag layer also uses tsDao; the
		// two inner levels use snapshotsDao.
		val conditionWithDoubleMetrics = buildTreeLevel(conditionWithStringMetrics, alertItemsDescriptor,
			shouldAddSecondaryInfoAndMinimumIssueCount, minimumIssueCount, tags, context.tsDao, doubleMetrics,
			SelectTimeSeriesExpression[Double](context.tsDao, _, denseOnly = false), configParameters)

		conditionWithDoubleMetrics
	}

	// Shared flag: only the first built tree level gets the secondary info and the minimum issue count
	private[library] class MutableBoolean(var value: Boolean)
}
