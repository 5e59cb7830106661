/*
 * Groups the parser and builder settings that YamlRuleProcessor hands to its tags-store builder,
 * core rules and per-call helper.
 */
package com.daldatix.server.rules.library.yamlrules

import com.daldatix.server.rules.library.{ConditionExpressionBuilderConfig, ConditionParserConfig, TagsStoreConditionBuilderConfig}

case class YamlRuleProcessorConfig(
	conditionParserConfig: ConditionParserConfig,
	tagsStoreConditionBuilderConfig: TagsStoreConditionBuilderConfig,
	conditionExpressionBuilderConfig: ConditionExpressionBuilderConfig
)
