/*
 * Manages detection rules: it lists and reads rules along with their disabled devices and labels,
 * turns whole rules on and off, edits per-rule configuration sets (parameters, labels, devices,
 * custom instructions) and maintains rule exclusions. Public methods wrap their work in
 * ServiceResponse.recoverWithMessage and chain the steps in ServiceResponse for-comprehensions, so
 * the first non-success step ends the chain. A device is handled through its unique device label,
 * so adding or removing a device means associating or disassociating that label. Changes that
 * widen or narrow which devices a configuration covers also resolve alerts through alertService.
 * Writes that change something bump the rule's last-updated time, and NoChange is returned when
 * nothing changed.
 */
package com.daldatix.server.rules.service

import com.daldatix.apidata.server.models.{Label, NonUniqueLabel, UniqueDeviceLabel}
import com.daldatix.server.alerts.RuleExclusionsService
import com.daldatix.server.common._
import com.daldatix.server.devices.DeviceService
import com.daldatix.server.devices.labels.dao.LabelsDao
import com.daldatix.server.insight.InsightRuleExclusionData
import com.daldatix.server.params.ParameterDefinition
import com.daldatix.server.rules.RuleMetadata
import com.daldatix.server.rules.config.ConfigurationSetService
import com.daldatix.server.rules.dao.{CompositeRulesDao, RulesDisableDao, RulesLastUpdatedDao}
import com.daldatix.server.rules.exclusions.RuleExclusions
import com.daldatix.server.rules.manager.jobs.{RuleJobFactory, RuleScheduler}
import com.daldatix.server.rules.service.RulesService.{ParameterModification, ParameterNewValue, ParameterReset, RuleDisableModification}
import com.daldatix.server.rules.Rule
import com.daldatix.server.sensor.Manager
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.utils.common.DaldatixService
import com.daldatix.utils.common.insight.InsightsLogger
import com.daldatix.utils.common.insight.dto.rule.InsightRuleStatusData
import com.daldatix.utils.common.rest.{Success, _}
import com.daldatix.utils.common.rest.ServiceResponse._
import scalikejdbc._
import com.typesafe.scalalogging.StrictLogging

import scala.util.Try

/**
 * Each public method takes an implicit DBSession that defaults to AutoSession, and passes it down
 * to the DAOs and services it calls.
 */
class RulesService(rulesDao: CompositeRulesDao,
				   rulesScheduler: RuleScheduler,
				   configurationSetService: ConfigurationSetService,
				   labelsDao: LabelsDao,
				   dtoBuilder: RulesServiceDTOBuilder,
				   parameterTypeFactory: ConfigurationParameterTypeFactory,
				   deviceService: DeviceService,
				   alertService: com.daldatix.server.alerts.AlertService,
				   ruleJobFactory: RuleJobFactory,
				   insightsLogger: InsightsLogger,
				   ruleExclusionsService: RuleExclusionsService)
	extends DaldatixService with StrictLogging {

	/**
	 * The rule is looked up before anything is created, so an unknown ruleId gives NoSuchElement
	 * and no configuration set is written. The DTO is built from the new id and the rule's
	 * metadata, not re-read from storage.
	 */
	def createConfiguration(ruleId: String,
							name: String)
						   (implicit session: DBSession = AutoSession): ServiceResponse[SpecificConfigurationSetDTO] = {
		ServiceResponse.recoverWithMessage(s"Failed to create configuration for rule: '$ruleId' with name '$name'") {
			getRawRule(ruleId).map(rule => {
				val configurationId = configurationSetService.create(name, ruleId, false)
				val ruleConfig = dtoBuilder.buildNewSpecificConfiguration(configurationId, name, rule.metadata)
				rulesDao.updateLastUpdatedAt(ruleId)
				ruleConfig
			})
		}
	}

	/**
	 * Builds a job for the rule and runs it on the calling thread at once. It passes the current
	 * time plus offsetTime, so an offsetTime of -60000 hands the job a time one minute in the
	 * past. There is no recoverWithMessage here, so an exception from newJob or execute reaches
	 * the caller.
	 */
	def runRule(ruleId: String, offsetTime: Long)(implicit session: DBSession = AutoSession): ServiceResponse[Unit] = {
		val job = ruleJobFactory.newJob(ruleId)
		job.execute(System.currentTimeMillis() + offsetTime)
		Success[Unit](())
	}

	/**
	 * Page numbers start at 1, and filtering, sorting and paging all happen in memory after every
	 * rule has been turned into a DTO.
	 */
	def getRules(page: Int,
				 pageSize: Int,
				 onlyRulesWithConfiguration: Boolean,
				 hasText: Option[String])
				(implicit session: DBSession = AutoSession): ServiceResponse[Seq[RuleDTO]] = {
		ServiceResponse.recoverWithMessage("Failed to get rules") {
			// A page of 0 or less counts as page 1. For example, page 3 with pageSize 20 gives
			// offset 40 and rows 40 to 59.
			val offset = Math.max(0, page - 1) * pageSize

			// Both maps are loaded once and reused by buildRule for every rule, so there is no
			// per-rule query for disable or update data.
			val rulesDisabledData = rulesDao.getDisabledRulesData
			val rulesUpdateData = rulesDao.getRulesLastUpdatedData
			val allRules = rulesDao.getAll()
			val rulesDTO = allRules map {
				buildRule(_, rulesDisabledData, rulesUpdateData)
			}

			def matchText(ruleDto: RuleDTO): Boolean = {
				// With no text, every rule matches. Otherwise the text must appear anywhere in the
				// name, ignoring case, so "cpu" matches "High CPU Load".
				hasText.forall(text => ruleDto.name.toLowerCase.contains(text.toLowerCase))
			}

			def matchOnlyWithConfiguration(ruleDto: RuleDTO): Boolean = {
				// When the flag is set, a rule is kept only if at least one of its configurations
				// exists and has at least one parameter. Each configuration id costs one
				// configurationSetService.get call.
				onlyRulesWithConfiguration == false ||
					ruleDto.configurationIdToName.keys.exists(configurationId =>
						configurationSetService.get(configurationId).exists(_.parameters.nonEmpty))
			}

			def doesRuleMatch(ruleDto: RuleDTO): Boolean = {
				matchText(ruleDto) && matchOnlyWithConfiguration(ruleDto)
			}

			// Sorting by name before slicing keeps the pages in a stable order. An offset past the
			// end yields an empty page, not an error.
			val rules = rulesDTO.filter(doesRuleMatch).sortBy(_.name).slice(offset, offset + pageSize)

			Success(rules)
		}
	}

	/**
	 * The disable and last-updated maps are read in full even for a single rule, because buildRule
	 * expects them.
	 */
	def getRule(id: String)(implicit session: DBSession = AutoSession): ServiceResponse[RuleDTO] = {
		def getBaseRule(id: String) = rulesDao.get(id)

		ServiceResponse.recoverWithMessage(s"Failed to get rule '$id'") {
			val rulesDisabledData = rulesDao.getDisabledRulesData
			val rulesUpdateData = rulesDao.getRulesLastUpdatedData

			getBaseRule(id).map(buildRule(_, rulesDisabledData, rulesUpdateData))
				.toSuccessOrElse(NoSuchElement(s"Rule '$id' doesn't exist"))
		}
	}

	/**
	 * The configuration must belong to ruleId, otherwise the result is IllegalArgument.
	 */
	def getConfiguration(ruleId: String,
						 configurationId: Long)
						(implicit session: DBSession = AutoSession): ServiceResponse[ConfigurationSetDTO] = {
		ServiceResponse.recoverWithMessage(s"Failed to get configuration '$configurationId' of rule '$ruleId'") {
			for {
				configuration <- getAndValidateConfiguration(ruleId, configurationId)
				// After validation, configuration.rule equals ruleId, so the lookup finds the same
				// rule that was requested.
				rule <- rulesDao.get(configuration.rule).toSuccessOrElse(NoSuchElement(s"Rule '${configuration.rule}' doesn't exist"))
			} yield dtoBuilder.buildConfiguration(rule.metadata, configuration)
		}
	}

	/**
	 * The parameter must be declared in the rule metadata's configParams. Its stored value may be
	 * absent, and the builder then receives None.
	 */
	def getConfigurationParameter(ruleId: String,
								  configurationId: Long,
								  parameterId: String)
								 (implicit session: DBSession = AutoSession): ServiceResponse[ConfigurationParameterDTO] = {
		ServiceResponse.recoverWithMessage(s"Failed to get parameter '$parameterId' of configuration '$configurationId'") {
			for {
				configuration <- getAndValidateConfiguration(ruleId, configurationId)
				rule <- rulesDao.get(configuration.rule).toSuccessOrElse(NoSuchElement(s"Rule '${configuration.rule}' doesn't exist"))
				parameter <- rule.metadata.configParams.find(_.getName == parameterId)
					.toSuccessOrElse(NoSuchElement(s"Parameter '$parameterId' doesn't exist in rule '$ruleId'"))
			} yield dtoBuilder.buildParameter(parameter, configuration.parameters.get(parameterId))
		}
	}

	/**
	 * Applies one of three disable operations to the rule and returns the refreshed rule DTO.
	 */
	def updateRule(ruleId: String,
				   disable: RuleDisableModification)
				  (implicit session: DBSession = AutoSession): ServiceResponse[RuleDTO] = {
		ServiceResponse.recoverWithMessage(s"Failed to update rule '$ruleId'") {
			rulesDao.get(ruleId).map(rule => {

				def handlePatch: ServiceResponse[RuleDTO] = disable match {
					case RulesService.OverrideRuleDisables(devices, labels) => updateDisables(rule, devices, labels)
					case RulesService.AddDisabledDevice(device)             => disableDevice(rule, device)
					case RulesService.DisableEntireRule(isDisabled)         => if (isDisabled) disableRule(rule) else enableRule(rule)
				}

				val ruleDTO = handlePatch
				// The last-updated time is bumped for any result other than NoChange.
				if (NoChange != ruleDTO) {
					rulesDao.updateLastUpdatedAt(ruleId)
				}

				ruleDTO
			}).getOrElse(NoSuchElement(s"Rule '$ruleId' doesn't exist"))
		}
	}

	/**
	 * Each option left as None leaves that aspect untouched. Ownership, the rule's existence and
	 * the mix of parameter changes are checked before any write. After that, each updater reports
	 * whether it changed something, and a failing step stops the later ones while earlier writes
	 * stay applied.
	 */
	def updateConfiguration(ruleId: String,
							configurationId: Long,
							newName: Option[String],
							resetParameters: Boolean,
							severity: Option[ParameterModification[AlertSeverity]],
							action: Option[ParameterModification[AlertNotificationSettings]],
							parameters: Option[Set[ParameterModification[String]]],
							labels: Option[Set[Long]],
							devices: Option[Set[String]],
							customInstructions: Option[String])
						   (implicit session: DBSession = AutoSession): ServiceResponse[Unit] = {
		ServiceResponse.recoverWithMessage(s"Failed to update configuration '$configurationId'") {
			for {
				configuration <- getAndValidateConfiguration(ruleId, configurationId)
				rule <- getRawRule(ruleId)
				_ <- validateUpdateParameters(resetParameters, severity, action, parameters)
				hasNameUpdated <- updateConfigurationName(configurationId, newName)
				// The reset runs before severity, action and parameters are written. Validation
				// already rejects new values when a reset is requested, so only ParameterReset
				// entries can accompany it.
				hadParametersReset <- resetConfiguration(configurationId, resetParameters)
				hasSeverityUpdated <- updateSeverity(configurationId, severity)
				hasActionUpdated <- updateAction(configurationId, action)
				hadParametersUpdated <- updateParameters(rule, configurationId, parameters)
				hadLabelsUpdated <- updateConfigurationLabels(configuration, labels)
				hadDevicesUpdated <- updateConfigurationDevices(configuration, devices)
				hadCustomInstructionsUpdated <- updateCustomInstructions(configurationId, customInstructions)
				// If any step changed something, both the rule's and the configuration's update
				// times are bumped. Otherwise the whole call ends in NoChange.
				_ <- if (hasNameUpdated || hadParametersReset || hasSeverityUpdated || hasActionUpdated ||
					hadParametersUpdated || hadLabelsUpdated || hadDevicesUpdated || hadCustomInstructionsUpdated) {

					rulesDao.updateLastUpdatedAt(ruleId)
					configurationSetService.updateUpdatedAt(configuration.id)
					Success.empty
				} else {
					NoChange
				}
			} yield Unit
		}
	}

	/**
	 * A global configuration cannot be deleted. For a specific one, all labels are detached first,
	 * then alerts are resolved, and only then is the row deleted.
	 */
	def deleteConfiguration(ruleId: String, configurationId: Long)
						   (implicit session: DBSession = AutoSession): ServiceResponse[Unit] = {
		ServiceResponse.recoverWithMessage(s"Failed to delete configuration '$configurationId'") {
			def validateNotGlobal(configuration: RuleConfigurationSet): ServiceResponse[Unit] =
				if (configuration.isGlobal) IllegalArgument(s"Can't delete global configuration '${configurationId}'") else Success.empty

			for {
				configuration <- getAndValidateConfiguration(ruleId, configurationId)
				_ <- validateNotGlobal(configuration)
				// Uses = rather than <-, so the outcome of removing the labels is ignored and
				// deletion continues even if that step fails. Removing the labels also resolves
				// alerts for devices that carried them.
				_ = updateConfigurationLabels(configuration, Some(Set())) // remove all labels
				// Resolves alerts for configuration.deviceIds, taken from the snapshot loaded
				// before the labels were detached.
				_ = resolveAlertByRule(configuration) // resolve all alerts of the configuration
				// When delete reports that no row was removed, the result is NoChange and the rule
				// time is left alone.
				response = if (configurationSetService.delete(configurationId)) {
					rulesDao.updateLastUpdatedAt(ruleId)
					Success.empty
				} else {
					NoChange
				}
				_ <- response
			} yield Unit
		}
	}

	def getRuleExclusions(ruleName: String)(implicit session: DBSession = AutoSession): ServiceResponse[RuleExclusions] = {
		ServiceResponse.recoverWithMessage(s"Failed to get exclusions for rule $ruleName") {
			Success[RuleExclusions](ruleExclusionsService.getRuleExclusion(ruleName))
		}
	}


	/**
	 * The exclusion is stored as a pattern plus label ids. Each device is turned into its unique
	 * label and added to the explicit labels.
	 */
	def createRuleExclusion(ruleName: String,
							pattern: String,
							devices: Set[String],
							labels: Set[Long])
						   (implicit session: DBSession = AutoSession): ServiceResponse[RuleExclusions] = {
		ServiceResponse.recoverWithMessage(s"Failed to set exclusions for rule '$ruleName'") {
			// Because return is used inside the recoverWithMessage block, it leaves
			// createRuleExclusion itself with the IllegalArgument.
			if (pattern.isEmpty)
				return IllegalArgument("Pattern cannot be empty")

			if (ruleName.isEmpty)
				return IllegalArgument("Rule name cannot be empty")

			val combinedLabels = labelsDao.getUniqueOfDevices(devices.toSeq).map(_.id).toList ++ labels

			val exclusionId = rulesDao.createExclusion(ruleName, pattern, combinedLabels)
			// The exclusions are read back after the insert so the response includes the new one.
			val ruleExclusions = ruleExclusionsService.getRuleExclusion(ruleName)
			// Resolves open issue items that the new exclusion now covers. The devices are passed
			// as ids, while the explicit labels are loaded as label objects.
			alertService.resolveExcludedIssueItems(ruleName, pattern, devices, labelsDao.getBulk(labels))

			insightsLogger.append(InsightRuleExclusionData.created(ruleName, exclusionId))

			Success[RuleExclusions](ruleExclusions)
		}
	}

	def deleteRuleExclusion(ruleName: String,
							exclusionId: Long)
						   (implicit session: DBSession = AutoSession): ServiceResponse[Unit] = {
		ServiceResponse.recoverWithMessage(s"Failed to delete exclusion with id '$exclusionId'") {
			// A false from the DAO is read as "no such exclusion for this rule".
			rulesDao.deleteExclusion(ruleName, exclusionId) match {
				case true =>
					insightsLogger.append(InsightRuleExclusionData.deleted(ruleName, exclusionId))
					Success.empty
				case false => NoSuchElement(s"Rule exclusion $exclusionId does not exist")
			}
		}
	}

	/**
	 * The pattern is replaced, and the label mappings are brought in line with the requested
	 * devices and labels by working out the difference.
	 */
	def updateRuleExclusion(ruleName: String,
							exclusionId: Long,
							pattern: String,
							devices: Set[String],
							labels: Set[Long])
						   (implicit session: DBSession = AutoSession): ServiceResponse[Unit] = {
		ServiceResponse.recoverWithMessage(s"Failed to update exclusion with id '$exclusionId'") {

			if (pattern.isEmpty)
				return IllegalArgument("pattern cannot be empty")

			val exclusion = rulesDao.getExclusion(ruleName, exclusionId)
			if (exclusion.isEmpty)
				return NoSuchElement(s"Rule exclusion $exclusionId does not exist")

			val newLabels = labelsDao.getUniqueOfDevices(devices.toSeq).map(_.id).toList ++ labels

			val currentLabels = exclusion.get.mapping.map(_.labelId).toList
			// Example: current labels [1, 2], requested devices map to [5], requested labels {2,
			// 3}. Then newLabels is [5, 2, 3], labelsToRemove is [1] and labelsToAdd is [5, 3].
			val labelsToRemove = currentLabels.filterNot(newLabels.contains(_))
			val labelsToAdd = newLabels.filterNot(currentLabels.contains(_))

			// Each DAO call reports whether it changed anything. All three run even when an
			// earlier one reports no change.
			val isPatternModified = rulesDao.renamePattern(ruleName, exclusionId, pattern)
			val wasMappingAdded = rulesDao.addMappings(ruleName, exclusionId, labelsToAdd)
			val wasMappingRemoved = rulesDao.removeMappings(ruleName, exclusionId, labelsToRemove)

			if (isPatternModified || wasMappingAdded || wasMappingRemoved) {
				if (isPatternModified) {
					insightsLogger.append(InsightRuleExclusionData.patternChanged(ruleName, exclusionId))
				}
				if (wasMappingAdded) {
					// One insight event is written for each added label, and likewise below for
					// each removed label.
					labelsToAdd.foreach(labelId => {
						insightsLogger.append(InsightRuleExclusionData.addedLabel(ruleName, exclusionId, labelId))
					})
				}
				if (wasMappingRemoved) {
					labelsToRemove.foreach(labelId => {
						insightsLogger.append(InsightRuleExclusionData.deletedLabel(ruleName, exclusionId, labelId))
					})
				}

				// The exclusion is re-read so alerts are resolved against the full mapping after
				// the update. Devices are passed as empty because they are already included as
				// unique labels.
				val updatedExclusion = rulesDao.getExclusion(ruleName, exclusionId).get
				alertService.resolveExcludedIssueItems(ruleName, pattern, Set.empty, labelsDao.getBulk(updatedExclusion.mapping.map(_.labelId).toSet))

				Success.empty
			} else {
				NoChange
			}
		}
	}

	private def getRawRule(ruleId: String) = this.rulesDao.get(ruleId).toSuccessOrElse(NoSuchElement(s"Rule '$ruleId' doesn't exist"))

	/**
	 * None changes nothing and gives false. Otherwise the result is whatever rename reports.
	 */
	private def updateConfigurationName(id: Long,
										name: Option[String])
									   (implicit session: DBSession): ServiceResponse[Boolean] = {
		val hasUpdated = name.exists(newName => configurationSetService.rename(id, newName))
		Success(hasUpdated)
	}

	/**
	 * Brings the labels of a specific configuration to exactly the requested set. None gives
	 * Success(false), and a global configuration gives IllegalArgument.
	 */
	private def updateConfigurationLabels(configuration: RuleConfigurationSet, labels: Option[Set[Long]])(implicit session: DBSession): ServiceResponse[Boolean] = {
		labels.map(labelIds => {
			configuration match {
				case ruleConfiguration: SpecificRuleConfigurationSet =>
					val currentLabels = ruleConfiguration.labels.map(_.id)

					// Every label to add must exist and must not be a unique device label, because
					// devices are managed through updateConfigurationDevices. The first offending
					// id found ends the call before anything is associated.
					def addLabels(): ServiceResponse[Boolean] = {
						val labelIdsToAdd = labelIds -- currentLabels
						val labelsToAdd: Map[Long, Option[Label]] = labelIdsToAdd.map(id => id -> labelsDao.get(id)).toMap

						labelsToAdd.collectFirst {
							case (id, None)                          => IllegalArgument(s"Requested to add a non-existing label: $id")
							case (id, Some(label)) if label.isUnique => IllegalArgument(s"Requested to add a device unique label: $id")
						} getOrElse {
							// map on the Set runs every association eagerly, and contains(true)
							// then tells whether at least one of them changed something.
							val hasAddedLabels = labelIdsToAdd
								.map(configurationSetService.associateLabel(configuration.id, _))
								.contains(true)

							if (hasAddedLabels) {
								// Devices carrying the newly added labels are now covered by this
								// specific configuration, so their alerts under the rule's global
								// configuration are resolved.
								resolveGlobalAlertByRuleAndDevices(configuration, deviceService.findDevicesByLabels(labelIdsToAdd).map(_.id).toSet)
							}

							Success(hasAddedLabels)
						}
					}

					def removeLabels(): ServiceResponse[Boolean] = {
						// Labels attached now but not requested are removed, and this
						// configuration's alerts for devices under those labels are resolved.
						val labelsToRemove = currentLabels -- labelIds
						val hasRemovedLabels = labelsToRemove
							.map(configurationSetService.disassociateLabel(configuration.id, _))
							.contains(true)

						if (hasRemovedLabels) {
							alertService.resolveAlertByRuleAndDevices(configuration, deviceService.findDevicesByLabels(labelsToRemove).map(_.id).toSet)
						}

						Success(hasRemovedLabels)
					}

					// Adding runs before removing. A failed add, such as an unknown label, skips
					// the removals.
					for {
						hasAddedLabels <- addLabels()
						hasRemovedLabels <- removeLabels()
					} yield {
						if (hasAddedLabels || hasRemovedLabels) {
							rulesDao.updateLastUpdatedAt(configuration.rule)
							true
						} else {
							false
						}
					}
				case ruleConfiguration: GlobalRuleConfigurationSet => IllegalArgument("Requested to update labels of a global configuration set")
			}
		}).getOrElse(Success(false))
	}

	/**
	 * Does nothing when the rule has no global configuration.
	 */
	private def resolveGlobalAlertByRuleAndDevices(configuration: RuleConfigurationSet, labeledDeviceIds: Set[String])(implicit session: DBSession): Unit = {
		val globalRule = configurationSetService.getGlobalOfRule(configuration.rule)
		if (globalRule.isDefined) alertService.resolveAlertByRuleAndDevices(globalRule.get, labeledDeviceIds)
	}

	/**
	 * For a specific configuration, alerts are resolved for all of its devices. A global
	 * configuration is left as is.
	 */
	private def resolveAlertByRule(configuration: RuleConfigurationSet)(implicit session: DBSession): Unit = {
		configuration match {
			case conf: SpecificRuleConfigurationSet => alertService.resolveAlertByRuleAndDevices(configuration, conf.deviceIds)
			case _: GlobalRuleConfigurationSet      =>
		}
	}

	/**
	 * Brings the devices of a specific configuration to exactly the requested set by associating
	 * or disassociating each device's unique label. None gives Success(false), and a global
	 * configuration gives IllegalArgument.
	 */
	private def updateConfigurationDevices(configuration: RuleConfigurationSet, devices: Option[Set[String]])(implicit session: DBSession): ServiceResponse[Boolean] = {
		devices.map(deviceIds => {
			configuration match {
				case ruleConfiguration: SpecificRuleConfigurationSet
					// This guard rejects the update when any newly requested device has no unique
					// label, and the message lists every such device. Devices that are already
					// attached are not checked.
					if (deviceIds -- ruleConfiguration.deviceIds).exists(labelsDao.getUniqueOfDevice(_).isEmpty) =>
					IllegalArgument(s"Requested to add devices with no unique label: ${(deviceIds -- ruleConfiguration.deviceIds).filter(labelsDao.getUniqueOfDevice(_).isEmpty).mkString(", ")}")
				case ruleConfiguration: SpecificRuleConfigurationSet =>
					val devicesToAdd = deviceIds -- ruleConfiguration.deviceIds
					val devicesToRemove = ruleConfiguration.deviceIds -- deviceIds

					val hasAddedDevice = devicesToAdd
						.map(id => {
							// The guard above ensures every device in devicesToAdd has a unique
							// label, so this get finds one.
							val labelId = labelsDao.getUniqueOfDevice(id).get.id
							configurationSetService.associateLabel(configuration.id, labelId)
						})
						.contains(true)

					if (hasAddedDevice) {
						// Newly added devices move under this specific configuration, so their
						// alerts under the global configuration are resolved.
						resolveGlobalAlertByRuleAndDevices(configuration, devicesToAdd)
					}

					val hasRemovedDevice = devicesToRemove
						.map(id => {
							val labelId = labelsDao.getUniqueOfDevice(id).get.id
							configurationSetService.disassociateLabel(configuration.id, labelId)
						})
						.contains(true)

					if (hasRemovedDevice) {
						// Alerts raised by this configuration are resolved for the devices it no
						// longer covers.
						alertService.resolveAlertByRuleAndDevices(configuration, devicesToRemove)
					}

					Success(hasAddedDevice || hasRemovedDevice)
				case ruleConfiguration: GlobalRuleConfigurationSet => IllegalArgument("Requested to update devices of a global configuration set")
			}
		}).getOrElse(Success(false))
	}

	/**
	 * Sets the custom instructions; a blank value deletes them and None leaves them untouched.
	 */
	private def updateCustomInstructions(configurationId: Long, customInstructions: Option[String])(implicit session: DBSession): ServiceResponse[Boolean] = {
		// Whitespace-only text such as "  " counts as blank, because it is trimmed before the
		// check.
		customInstructions match {
			case Some(newCustomInstructions) =>
				if (newCustomInstructions.trim.nonEmpty)
					Success(configurationSetService.setCustomInstructions(configurationId, newCustomInstructions))
				else
					Success(configurationSetService.deleteCustomInstructions(configurationId))
			case _                           => Success(false)
		}
	}

	/**
	 * Because && short-circuits, deleteAllParameters is not called when shouldReset is false.
	 */
	private def resetConfiguration(id: Long, shouldReset: Boolean)(implicit session: DBSession): ServiceResponse[Boolean] = {
		val hasUpdated = shouldReset && configurationSetService.deleteAllParameters(id)
		Success(hasUpdated)
	}

	/**
	 * The notification action is stored as an ordinary parameter under
	 * RuleMetadata.ALERT_PARAMETER_NAME, and "action" is used only in error messages.
	 */
	private def updateAction(configurationId: Long,
							 action: Option[ParameterModification[AlertNotificationSettings]])
							(implicit session: DBSession): ServiceResponse[Boolean] = {
		action.map(updateMetadataParameter(configurationId, _, RuleMetadata.ALERT_PARAMETER_NAME, "action"))
			.getOrElse(Success(false))
	}

	/**
	 * Severity is stored the same way under RuleMetadata.SEVERITY_PARAMETER_NAME.
	 */
	private def updateSeverity(configurationId: Long,
							   severity: Option[ParameterModification[AlertSeverity]])
							  (implicit session: DBSession): ServiceResponse[Boolean] = {
		severity.map(updateMetadataParameter(configurationId, _, RuleMetadata.SEVERITY_PARAMETER_NAME, "severity"))
			.getOrElse(Success(false))
	}

	/**
	 * Applies every modification and merges the per-parameter results into one response. The
	 * result is true when at least one parameter changed.
	 */
	private def updateParameters(rule: Rule,
								 configurationId: Long,
								 parameters: Option[Set[ParameterModification[String]]])
								(implicit session: DBSession): ServiceResponse[Boolean] = {
		parameters.map(modifications => {
			ServiceResponsesHelper(modifications.map(updateParameter(rule, configurationId, _))).toSingleResponse
				.map(_.contains(true))
		}).getOrElse(Success(false))
	}

	/**
	 * A raw string value is parsed with the parameter type built from the definition's UI type. A
	 * modification with no id gives IllegalArgument, and a name not declared by the rule gives
	 * NoSuchElement.
	 */
	private def updateParameter(rule: Rule,
								configurationId: Long,
								modification: ParameterModification[String])
							   (implicit session: DBSession): ServiceResponse[Boolean] = {

		def parseValueOf(definition: ParameterDefinition): (String => ServiceResponse[ParameterValue]) = { rawValue =>
			val parameterType = parameterTypeFactory.create(definition.getUiType)
			// A parse failure becomes IllegalArgument, so nothing is written for that parameter.
			parameterType.valueOf(rawValue).toServiceResponse { t =>
				IllegalArgument(s"Failed to parse new value '$rawValue' as '$parameterType'", Some(t))
			}
		}

		for {
			id <- modification.parameterId.toSuccessOrElse(IllegalArgument(s"Requested to modify a parameter with no ID"))
			definition <- rule.metadata.configParams.find(_.getName == id)
				.toSuccessOrElse(NoSuchElement(s"Parameter '$id' doesn't exist in configuration '$configurationId'"))
			hasUpdated <- updateParameter(configurationId, id, modification, parseValueOf(definition))
		} yield hasUpdated
	}

	/**
	 * Unlike rule parameters, the raw value is wrapped directly in a ParameterValue with no
	 * type-driven parsing. An exception from the constructor becomes IllegalArgument.
	 */
	private def updateMetadataParameter(configurationId: Long,
										modification: ParameterModification[_],
										name: String,
										prettyName: String)
									   (implicit session: DBSession): ServiceResponse[Boolean] = {
		def parseRawValue(rawValue: Any): ServiceResponse[ParameterValue] = {
			Try(new ParameterValue(rawValue)).toServiceResponse(t => IllegalArgument(s"Failed to parse new value: $rawValue", Some(t)))
		}

		ServiceResponse.recoverWithMessage(s"Failed to update metadata parameter '$prettyName' of configuration '$configurationId'") {
			updateParameter(configurationId, name, modification, parseRawValue)
		}
	}

	/**
	 * A new value is parsed first and written only if parsing succeeds, and the result is
	 * setParameter's change flag. A reset deletes the parameter and reports whether something was
	 * removed.
	 */
	private def updateParameter[A](configurationId: Long,
								   name: String,
								   modification: ParameterModification[A],
								   parseValue: (A => ServiceResponse[ParameterValue]))
								  (implicit session: DBSession): ServiceResponse[Boolean] = {
		modification match {
			case ParameterNewValue(_, rawValue) => parseValue(rawValue)
				.map(configurationSetService.setParameter(configurationId, name, _))
			case ParameterReset(_)              => Success(configurationSetService.deleteParameter(configurationId, name))
		}
	}

	/**
	 * Returns NoSuchElement when the configuration is missing, and IllegalArgument when it belongs
	 * to a different rule than ruleId.
	 */
	private def getAndValidateConfiguration(ruleId: String,
											configurationId: Long)
										   (implicit session: DBSession): ServiceResponse[RuleConfigurationSet] = {
		for {
			configuration <- configurationSetService.get(configurationId).toSuccessOrElse(NoSuchElement(s"Configuration '$configurationId' doesn't exist"))
			_ <- if (configuration.rule == ruleId) Success.empty
			else IllegalArgument(s"Requested configuration '${configuration.id}' of rule '$ruleId', but the configuration is of rule '${configuration.rule}'")
		} yield configuration
	}

	/**
	 * When a reset is requested, any ParameterNewValue among severity, action or parameters is
	 * rejected, because a reset cannot be combined with setting values. Without a reset, it only
	 * requires that every parameter modification has an id.
	 */
	private def validateUpdateParameters(resetParameters: Boolean,
										 severity: Option[ParameterModification[AlertSeverity]],
										 action: Option[ParameterModification[AlertNotificationSettings]],
										 parameters: Option[Set[ParameterModification[String]]]): ServiceResponse[Unit] = {
		def validateUpdateParametersIds(): ServiceResponse[Unit] = {
			if (parameters.getOrElse(Set()).exists(_.parameterId.isEmpty)) IllegalArgument(s"Requested to update a parameter with no ID")
			else Success.empty
		}

		if (resetParameters) {
			def validateNotNewValue(modification: ParameterModification[Any], messageName: Option[String]): ServiceResponse[Unit] = {
				modification match {
					// Severity and action are reported by their fixed names, while ordinary
					// parameters are reported by their own id.
					case ParameterNewValue(id, value) => IllegalArgument(s"Requested to both reset all parameters and also set the value '$value' to parameter '${messageName.orElse(id)}'")
					case _                            => Success.empty
				}
			}

			for {
				_ <- severity.map(validateNotNewValue(_, Some("severity"))).getOrElse(Success.empty)
				_ <- action.map(validateNotNewValue(_, Some("action"))).getOrElse(Success.empty)
				_ <- parameters.flatMap(modifications => ServiceResponsesHelper(modifications.map(validateNotNewValue(_, None))).failureOrHead).getOrElse(Success.empty)
			} yield Unit
		} else {
			validateUpdateParametersIds()
		}
	}

	/**
	 * markDisabled reports whether the state changed. Only then is the rule's scheduled job
	 * stopped, an insight event written and the fresh DTO returned. A rule that is already
	 * disabled gives NoChange.
	 */
	private def disableRule(rule: Rule)(implicit session: DBSession): ServiceResponse[RuleDTO] = {
		Success(rulesDao.markDisabled(rule.metadata.name)) flatMap {
			case true =>
				rulesScheduler.stop(rule.metadata.name)
				reportRuleStatus(rule, false)
				getRule(rule.metadata.name)
			case _    =>
				NoChange
		}
	}

	/**
	 * Mirrors disableRule: only a real change re-schedules the rule, reports it as enabled and
	 * reloads the DTO.
	 */
	private def enableRule(rule: Rule)(implicit session: DBSession): ServiceResponse[RuleDTO] = {
		Success(rulesDao.markEnabled(rule.metadata.name)) flatMap {
			case true =>
				rulesScheduler.schedule(rule)
				reportRuleStatus(rule, true)
				getRule(rule.metadata.name)
			case _    =>
				NoChange
		}
	}

	private def reportRuleStatus(rule: Rule, enabled: Boolean): Unit = {
		val event = InsightRuleStatusData(Manager.getCustomerId, rule.metadata.name, System.currentTimeMillis(), enabled)
		insightsLogger.append(event)
	}

	/**
	 * A rule with no disable entry is treated as having nothing disabled. All labels are loaded on
	 * each call, so getRules reads the label table once per rule.
	 */
	private def buildRule(rule: Rule,
						  rulesDisabledData: Map[String, RulesDisableDao.RuleDisableData],
						  rulesLastUpdate: Map[String, RulesLastUpdatedDao.RuleLastUpdatedData])
						 (implicit session: DBSession): RuleDTO = {
		val ruleId = rule.metadata.name
		val disableData = rulesDisabledData.getOrElse(ruleId, RulesDisableDao.RuleDisableData(ruleId, Seq(), isEntireDisabled = false))
		val lastUpdateDate = rulesLastUpdate.get(rule.metadata.name).map(_.lastUpdatedAt)

		val allLabels = labelsDao.getAll()
		// Disabled ids that belong to non-unique labels are reported as label ids. Those belonging
		// to unique device labels are reported below as device ids.
		val labels = allLabels.filter(_.isInstanceOf[NonUniqueLabel]).map(_.asInstanceOf[NonUniqueLabel])
			.filter(label => disableData.labels.contains(label.id))
			.map(_.id)

		val devices = allLabels.filter(_.isInstanceOf[UniqueDeviceLabel])
			.map(_.asInstanceOf[UniqueDeviceLabel])
			.filter(label => disableData.labels.contains(label.id))
			.map(_.deviceId)
		dtoBuilder.buildRule(rule, disableData.isEntireDisabled, devices, labels, lastUpdateDate)
	}

	/**
	 * The requested devices and labels replace the current disable lists: anything missing from
	 * the request is re-enabled and anything new is disabled. The result is the reloaded DTO, or
	 * NoChange when nothing changed.
	 */
	private def updateDisables(rule: Rule, devices: Seq[String], labels: Seq[Long])
							  (implicit session: DBSession): ServiceResponse[RuleDTO] = {

		// Turns device ids into their unique label ids. A device without one gives
		// IllegalArgument, before any disable write happens.
		def devicesToLabels(devices: Set[String]) = ServiceResponsesHelper(devices.map(getUniqueLabel)).toSingleResponse

		def addDisabledLabels(ids: Set[Long], rule: Rule): Boolean = {
			ids.toSeq.map(rulesDao.addDisabledLabel(rule.metadata.name, _)).contains(true)
		}

		def removeDisabledLabels(ids: Set[Long], rule: Rule): Boolean = {
			ids.toSeq.map(rulesDao.removeDisabledLabel(rule.metadata.name, _)).contains(true)
		}

		(for {
			ruleDto <- getRule(rule.metadata.name)
			devicesSet = devices.toSet
			devicesToAdd = devicesSet.diff(ruleDto.disabledDevices)
			// Example: disabled devices {a, b} and requested [b, c] give devicesToAdd {c} and
			// devicesToRemove {a}.
			devicesToRemove = ruleDto.disabledDevices.diff(devicesSet)
		} yield (ruleDto, devicesToAdd, devicesToRemove)) flatMap {
			case (ruleDto, devicesToAdd, devicesToRemove) =>
				for {
					uniqueLabelsToAdd <- devicesToLabels(devicesToAdd)
					uniqueLabelsToRemove <- devicesToLabels(devicesToRemove)
					labelsSet = labels.toSet
					labelsToAdd = labelsSet.diff(ruleDto.disabledLabels)
					labelsToRemove = ruleDto.disabledLabels.diff(labelsSet)

					toAdd = labelsToAdd ++ uniqueLabelsToAdd
					toRemove = labelsToRemove ++ uniqueLabelsToRemove

					// Both sets are applied unconditionally. contains(true) in the helpers makes
					// each flag true when at least one write took effect.
					hasAddUpdated = addDisabledLabels(toAdd, rule)
					hasRemoveUpdated = removeDisabledLabels(toRemove, rule)

				} yield (hasAddUpdated, hasRemoveUpdated)
		} flatMap {
			case (hasAddUpdated, hasRemoveUpdated) =>
				Success(hasAddUpdated || hasRemoveUpdated) flatMap {
					case true => getRule(rule.metadata.name)
					case _    => NoChange
				}
		}
	}

	/**
	 * Disables a single device for the rule through its unique label. If it is already disabled,
	 * the result is NoChange.
	 */
	private def disableDevice(rule: Rule, deviceId: String)(implicit session: DBSession): ServiceResponse[RuleDTO] = {
		for {
			labelId <- getUniqueLabel(deviceId)
			hasUpdated <- Success(rulesDao.addDisabledLabel(rule.metadata.name, labelId))
			updatedRule <- if (hasUpdated) getRule(rule.metadata.name) else NoChange
		} yield updatedRule
	}

	/**
	 * Any device without a unique label, including an unknown device, gives IllegalArgument.
	 */
	private def getUniqueLabel(deviceId: String)(implicit session: DBSession): ServiceResponse[Long] = {
		labelsDao.getUniqueOfDevice(deviceId).map(_.id).toSuccessOrElse(IllegalArgument(s"Device $deviceId not found"))
	}
}

object RulesService {

	/**
	 * Describes a change to one configuration parameter. parameterId is optional because severity
	 * and action are addressed by fixed names.
	 */
	sealed trait ParameterModification[+A] {
		def parameterId: Option[String]
	}

	/**
	 * Sets a parameter to value. For ordinary parameters the value is a raw string that is parsed
	 * later.
	 */
	case class ParameterNewValue[+A](override val parameterId: Option[String], value: A) extends ParameterModification[A]

	/**
	 * Removes the stored value, so the parameter no longer has one in this configuration.
	 */
	case class ParameterReset(override val parameterId: Option[String]) extends ParameterModification[Nothing]

	/**
	 * Each operation carries an op string taken from the constants in RuleDisableModification.
	 */
	sealed trait RuleDisableModification {
		def op: String
	}

	case class OverrideRuleDisables(devices: Seq[String], labels: Seq[Long]) extends RuleDisableModification {
		override def op: String = RuleDisableModification.OVERRIDE
	}

	case class AddDisabledDevice(device: String) extends RuleDisableModification {
		override def op: String = RuleDisableModification.ADD_DEVICE
	}

	case class DisableEntireRule(isDisabled: Boolean) extends RuleDisableModification {
		override def op: String = RuleDisableModification.DISABLE_ENTIRE_RULE
	}

	object RuleDisableModification {
		val OVERRIDE = "override_disabled"
		val ADD_DEVICE = "disable_device"
		val DISABLE_ENTIRE_RULE = "disable_entire_rule"

	}

	/**
	 * Builds one ConfigurationParameterTypeFactory and shares it between the DTO builder and the
	 * service, so display and parsing use the same parameter types.
	 */
	def apply(rulesDao: CompositeRulesDao,
			  rulesScheduler: RuleScheduler,
			  configurationSetService: ConfigurationSetService,
			  labelsDao: LabelsDao,
			  deviceService: DeviceService,
			  alertService: com.daldatix.server.alerts.AlertService,
			  ruleJobFactory: RuleJobFactory,
			  insightsLogger: InsightsLogger,
			  ruleExclusionsService: RuleExclusionsService): RulesService = {
		val parameterTypeFactory = new ConfigurationParameterTypeFactory()
		val dtoBuilder = new RulesServiceDTOBuilder(configurationSetService, parameterTypeFactory)
		new RulesService(rulesDao, rulesScheduler, configurationSetService, labelsDao, dtoBuilder,
			parameterTypeFactory, deviceService, alertService, ruleJobFactory, insightsLogger, ruleExclusionsService)
	}
}
