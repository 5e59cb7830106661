/*
 * Converts the rules API's values to and from JSON with spray.json, using hand-written formats
 * where the wire shape differs from the Scala shape and generated formats for plain request
 * bodies. Formats find each other through implicit resolution. The configuration-set format, for
 * example, merges in the metadata format's fields, and the metadata format in turn uses the
 * severity, notification and source formats. The global and specific set formats delegate to the
 * shared set format and then narrow its result. Many reads destructure fields with patterns, so a
 * missing or mistyped field often fails with a MatchError unless a method catches it and rethrows.
 */
package com.daldatix.server.api.endpoints.rules

import com.daldatix.apidata.json.{JsonProtocol, SnakeCaseSprayJsonSupport}
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.common.AlertNotificationSettings
import com.daldatix.server.rules.service.RulesService.{AddDisabledDevice, DisableEntireRule, OverrideRuleDisables, ParameterModification, ParameterNewValue, ParameterReset, RuleDisableModification}
import com.daldatix.server.rules.config.ConfigurationParameterSource
import com.daldatix.server.rules.config.ConfigurationParameterSource.ConfigurationParameterSource
import com.daldatix.server.rules.exclusions.{DeviceExclusion, IssueItemExclusion, LabelExclusion, RuleExclusions}
import com.daldatix.server.rules.service._
import com.daldatix.server.rules.{RuleCategory, RuleMetadataConfiguration, RuleMetadataConfigurationParameter}
import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertSeverity
import com.daldatix.utils.common.rest.ServiceException
import org.joda.time.DateTime
import spray.json._

import scala.util.Try

/**
 * A spray.json protocol for marshaling-unmarshaling over the API.
 */
trait RulesJsonProtocol extends JsonProtocol with SnakeCaseSprayJsonSupport {
	/**
	 * Maps each of the three sources to a fixed string and back. Reading any other JSON value
	 * throws a MatchError. Other methods in this trait that read a source string directly call
	 * ConfigurationParameterSource.withName rather than this object.
	 */
	implicit object ApiConfigurationParameterSourceJsonFormat extends RootJsonFormat[ConfigurationParameterSource] {
		private val DEFAULT = "RuleDefault"
		private val GLOBAL = "GlobalSet"
		private val SPECIFIC = "SpecificSet"

		override def read(json: JsValue): ConfigurationParameterSource = json match {
			case JsString(DEFAULT) => ConfigurationParameterSource.RuleDefault
			case JsString(GLOBAL) => ConfigurationParameterSource.GlobalSet
			case JsString(SPECIFIC) => ConfigurationParameterSource.SpecificSet
		}

		override def write(obj: ConfigurationParameterSource): JsValue = JsString(obj match {
			case ConfigurationParameterSource.RuleDefault => DEFAULT
			case ConfigurationParameterSource.GlobalSet => GLOBAL
			case ConfigurationParameterSource.SpecificSet => SPECIFIC
		})
	}

	/**
	 * Writes a parameter type as an object whose "name" key holds the type tag, with extra keys
	 * for some types. For example, Text(true) becomes {"name":"text","multiLine":true}. A
	 * selection embeds its choices' type by calling this same format recursively.
	 */
	implicit object ApiConfigurationParameterTypeJsonFormat extends RootJsonFormat[ConfigurationParameterType] {
		private val NAME = "name"
		private val TYPE_TEXT = "text"
		private val TYPE_INTEGER = "int"
		private val TYPE_DECIMAL = "decimal"
		private val TYPE_BOOLEAN = "bool"
		private val TYPE_DURATION = "duration"
		private val TYPE_TIMESTAMP = "timestamp"
		private val TYPE_PASSWORD = "password"
		private val TYPE_SELECTION = "selection"
		private val TEXT_MULTILINE = "multiLine"
		private val SELECTION_TYPE = "type"
		private val SELECTION_CHOICES = "choices"

		/**
		 * Joins the name entry with the type-specific entries from writeAdditionalUiTypeValues.
		 * Most types add nothing, so for example Integer becomes just {"name":"int"}.
		 */
		override def write(obj: ConfigurationParameterType): JsValue = JsObject(Map(
			NAME -> JsString(asString(obj))
		) ++ writeAdditionalUiTypeValues(obj))

		override def read(json: JsValue): ConfigurationParameterType = {
			// getFields leaves out absent keys, so a missing or non-string "name" fails this
			// pattern with a MatchError.
			val Seq(JsString(name)) = json.asJsObject.getFields(NAME)
			// A name that matches none of the cases below throws a MatchError.
			name match {
				case TYPE_TEXT =>
					// A text type must carry the boolean multiLine flag, or the pattern fails.
					val Seq(JsBoolean(multiLine)) = json.asJsObject.getFields(TEXT_MULTILINE)
					Text(multiLine)
				case TYPE_INTEGER => Integer
				case TYPE_DECIMAL => Decimal
				case TYPE_BOOLEAN => Boolean
				case TYPE_DURATION => Duration
				case TYPE_PASSWORD => Password
				case TYPE_SELECTION =>
					// The Try gathers every failure in this block into one deserializationError
					// that keeps the cause. That covers a missing key, a non-array choices value,
					// a non-string choice, or a rejected set of choices.
					Try {
						json.asJsObject.getFields(SELECTION_TYPE, SELECTION_CHOICES) match {
							case Seq(rawType, JsArray(rawChoices)) =>
								val choicesType = rawType.convertTo[ConfigurationParameterType]
								val choices = rawChoices map { case JsString(choice) => choice }
								// The .get makes a rejected choice list throw inside the Try, so
								// the recover block reports it.
								Selection.fromStrings(choicesType, choices).get
						}
					} recover {
						case e => deserializationError("Failed to read selection parameter from json", e)
					} get
			}
		}

		/**
		 * Gives the wire tag for each type. writeAdditionalUiTypeValues supplies the matching
		 * extra keys, and read reverses both.
		 */
		private def asString(obj: ConfigurationParameterType) = obj match {
			case _: Text => TYPE_TEXT
			case Integer => TYPE_INTEGER
			case Decimal => TYPE_DECIMAL
			case Boolean => TYPE_BOOLEAN
			case Duration => TYPE_DURATION
			case Password => TYPE_PASSWORD
			case _: Selection => TYPE_SELECTION
		}

		private def writeAdditionalUiTypeValues(obj: ConfigurationParameterType): Map[String, JsValue] = obj match {
			case text: Text =>
				Map(TEXT_MULTILINE -> JsBoolean(text.multiLine))
			case selection: Selection =>
				Map(
					SELECTION_TYPE -> selection.choicesType.toJson,
					SELECTION_CHOICES -> JsArray(selection.choices.map(choice => JsString(choice.asString)): _*))
			case _ => Map()
		}
	}

	implicit object ApiConfigurationParameterDTOJsonFormat extends RootJsonFormat[ConfigurationParameterDTO] {
		private val ID = "id"
		private val NAME = "name"
		private val DESCRIPTION = "description"
		private val TYPE = "type"
		private val SOURCE = "source"
		private val VALUE = "value"

		/**
		 * The value goes out as a string from asString. Read parses that string with the
		 * parameter's type, so the two must round-trip.
		 */
		override def write(obj: ConfigurationParameterDTO): JsValue = JsObject(
			ID -> JsString(obj.id),
			NAME -> JsString(obj.name),
			DESCRIPTION -> JsString(obj.description),
			TYPE -> obj.`type`.toJson,
			SOURCE -> obj.source.toJson,
			VALUE -> JsString(obj.value.asString))

		override def read(json: JsValue): ConfigurationParameterDTO = {
			// All six keys must be present with these JSON types. A missing key shortens the
			// sequence and fails the pattern with a MatchError.
			val Seq(JsString(id), JsString(name), JsString(description), rawType, JsString(rawSource),
				JsString(rawValue)) = json.asJsObject.getFields(ID, NAME, DESCRIPTION, TYPE, SOURCE, VALUE)
			// The type is read first because it is needed to parse the value string. For example,
			// type {"name":"int"} and value "5" go through Integer.valueOf("5").
			val uiType = rawType.convertTo[ConfigurationParameterType]
			// The source is resolved by enumeration name, and the parsed value's .get throws when
			// the string does not fit the type.
			ConfigurationParameterDTO(id, name, description, uiType, ConfigurationParameterSource.withName(rawSource),
				uiType.valueOf(rawValue).get)
		}
	}

	/**
	 * Writing is shared with the general set format. Reading lets isGlobal pick the subtype, then
	 * rejects a global set with a ServiceException that includes the JSON.
	 */
	implicit object ApiSpecificConfigurationSetJsonFormat extends RootJsonFormat[SpecificConfigurationSetDTO] {
		override def write(obj: SpecificConfigurationSetDTO): JsValue = ApiConfigurationSetJsonFormat.write(obj)

		override def read(json: JsValue): SpecificConfigurationSetDTO = ApiConfigurationSetJsonFormat.read(json) match {
			case c: SpecificConfigurationSetDTO => c
			case other => throw new ServiceException(s"Json did not contain a specific configuration set, but $other." +
				s" JSON: $json")
		}
	}

	/**
	 * Mirror of the specific-set format, accepting only sets whose isGlobal flag is true.
	 */
	implicit object ApiGlobalConfigurationSetJsonFormat extends RootJsonFormat[GlobalConfigurationSetDTO] {
		override def write(obj: GlobalConfigurationSetDTO): JsValue = ApiConfigurationSetJsonFormat.write(obj)

		override def read(json: JsValue): GlobalConfigurationSetDTO = ApiConfigurationSetJsonFormat.read(json) match {
			case c: GlobalConfigurationSetDTO => c
			case other => throw new ServiceException(s"Json did not contain a global configuration set, but $other. " +
				s"JSON: $json")
		}
	}

	implicit object ApiTimeSpanJsonFormat extends RootJsonFormat[TimeSpan] {
		/**
		 * A time span is written as a bare number of milliseconds.
		 */
		override def write(obj: TimeSpan): JsValue = JsNumber(obj.toMilliseconds)

		override def read(json: JsValue): TimeSpan = {
			val JsNumber(millis) = json
			// Any fractional part is dropped by toLong. For example, 1500.9 becomes a span of 1500
			// ms.
			TimeSpan.fromMilliseconds(millis.toLong)
		}
	}

	/**
	 * The wire string for WARN is "WARN", matching the enum, even though the constant is named
	 * WARNING. Any unknown string throws a MatchError.
	 */
	implicit object ApiAlertSeverityJsonFormat extends RootJsonFormat[AlertSeverity] {
		private val INFO = "INFO"
		private val WARNING = "WARN"
		private val ERROR = "ERROR"
		private val CRITICAL = "CRITICAL"

		override def write(obj: AlertSeverity): JsValue = JsString(obj match {
			case AlertSeverity.INFO => INFO
			case AlertSeverity.WARN => WARNING
			case AlertSeverity.ERROR => ERROR
			case AlertSeverity.CRITICAL => CRITICAL
		})

		override def read(json: JsValue): AlertSeverity = json match {
			case JsString(INFO) => AlertSeverity.INFO
			case JsString(WARNING) => AlertSeverity.WARN
			case JsString(ERROR) => AlertSeverity.ERROR
			case JsString(CRITICAL) => AlertSeverity.CRITICAL
		}
	}

	implicit object ApiAlertActionJsonFormat extends RootJsonFormat[AlertNotificationSettings] {
		private val ACTION_SYSLOG = "SYSLOG"
		private val ACTION_EMAIL = "EMAIL"
		private val ACTION_SNMP = "SNMP"
		private val ACTION_SERVICE_NOW = "SERVICE_NOW"

		/**
		 * Writes the enabled channels as a JSON array of names in a fixed order: SNMP, SYSLOG,
		 * EMAIL, SERVICE_NOW. For example, syslog plus email gives ["SYSLOG","EMAIL"], and no
		 * channels give [].
		 */
		override def write(obj: AlertNotificationSettings): JsValue = {
			val result = collection.mutable.ListBuffer[String]()
			if (obj.isSnmp) {
				result += ACTION_SNMP
			}
			if (obj.isSyslog) {
				result += ACTION_SYSLOG
			}
			if (obj.isEmail) {
				result += ACTION_EMAIL
			}
			if (obj.isServiceNow) {
				result += ACTION_SERVICE_NOW
			}

			JsArray(result.map(JsString(_)).toVector)
		}

		override def read(json: JsValue): AlertNotificationSettings = {
			// The value must be a JSON array, or the pattern fails with a MatchError.
			val JsArray(rawActions) = json
			// Every element is checked first, so an unknown name or a non-string entry throws even
			// when valid names are also present.
			val actions = rawActions map {
				case action @ JsString(ACTION_SYSLOG | ACTION_SNMP | ACTION_EMAIL | ACTION_SERVICE_NOW) => action.value
				case other => throw new IllegalArgumentException(s"Unsupported action: $other")
			}
			// Flags are combined with bitwise OR starting from NONE. Input order does not matter,
			// repeated names have no extra effect, and an empty array yields NONE.
			var value = AlertNotificationSettings.NONE
			if (actions.contains(ACTION_SYSLOG)) {
				value = value | AlertNotificationSettings.SYSLOG
			}
			if (actions.contains(ACTION_SNMP)) {
				value = value | AlertNotificationSettings.SNMP
			}
			if (actions.contains(ACTION_EMAIL)) {
				value = value | AlertNotificationSettings.EMAIL
			}
			if (actions.contains(ACTION_SERVICE_NOW)) {
				value = value | AlertNotificationSettings.SERVICE_NOW
			}
			new AlertNotificationSettings(value)
		}
	}

	/**
	 * Builds a format for any parameter type A that has both a reader and a writer. It encodes
	 * either a new value or a reset, each with an optional parameter id.
	 */
	implicit def parameterModificationJsonFormat[A](implicit writer: JsonWriter[A], reader: JsonReader[A]): RootJsonFormat[ParameterModification[A]] =
		new RootJsonFormat[ParameterModification[A]] {
			private val ID = "id"
			private val NEW_VALUE = "value"
			private val RESET = "reset"

			override def write(obj: ParameterModification[A]): JsValue = {
				val modificationField = obj match {
					// A new value is written under "value" with A's own writer. A reset is written
					// as "reset": true.
					case ParameterNewValue(_, value) => NEW_VALUE -> value.toJson
					case ParameterReset(_) => RESET -> JsBoolean(true)
				}
				// The "id" key is added only when the modification has an id.
				val idField = obj.parameterId.map(id => Map(ID -> JsString(id)))
				JsObject(Map(modificationField) ++ idField.getOrElse(Map()))
			}

			override def read(json: JsValue): ParameterModification[A] = {
				// A non-string id fails this match with a MatchError.
				val optionalId = json.asJsObject.getFields(ID) match {
					case Seq(JsString(id)) => Some(id)
					case Seq() => None
				}
				val optionalValue = json.asJsObject.getFields(NEW_VALUE) match {
					// The value is converted with A's reader, so a wrongly typed value fails
					// there.
					case Seq(value) => Some(value.convertTo[A])
					case Seq() => None
				}
				val reset = json.asJsObject.getFields(RESET) match {
					// An explicit "reset": false counts the same as no reset key.
					case Seq(JsBoolean(b)) => b
					case Seq() => false
				}
				val idMessage = optionalId.map(id => s" '$id'").getOrElse("")
				// Exactly one of value or reset must be given. {"value":3,"reset":true} is
				// rejected, and so is {"id":"x","reset":false} with no value. The message names
				// the id when one was sent.
				if (optionalValue.isDefined && reset)
					throw new IllegalArgumentException(s"Requested modification of parameter$idMessage, but both value and reset were given")
				else if (optionalValue.isEmpty && !reset)
					throw new IllegalArgumentException(s"Requested modification of parameter$idMessage, but no value nor reset were given")

				// Past the checks, a present value means a new value and its absence means a
				// reset.
				optionalValue match {
					case Some(value) => ParameterNewValue(optionalId, value)
					case None => ParameterReset(optionalId)
				}
			}
		}

	/**
	 * Key names mix camelCase (defaultAction, defaultSeverity) and snake_case (is_disabled,
	 * last_updated_at), and clients must use them exactly as declared.
	 */
	implicit object ApiRuleJsonFormat extends RootJsonFormat[RuleDTO] {
		private val ID = "id"
		private val NAME = "name"
		private val DESCRIPTION = "description"
		private val ACTION = "defaultAction"
		private val SEVERITY = "defaultSeverity"
		private val CONFIGURATIONS = "configurations"
		private val IS_DISABLED = "is_disabled"
		private val DISABLED_DEVICES = "disabled_devices"
		private val DISABLED_LABELS = "disabled_labels"
		private val CATEGORIES = "categories"
		private val CONFIGURATION_ID = "id"
		private val CONFIGURATION_NAME = "name"
		private val IS_SYSTEM_RULE = "is_system_rule"
		private val LAST_UPDATED_AT = "last_updated_at"

		override def write(rule: RuleDTO): JsValue = {
			val ruleFields = Map(
				ID -> JsString(rule.id),
				NAME -> JsString(rule.name),
				DESCRIPTION -> JsString(rule.description),
				ACTION -> rule.defaultAction.toJson,
				SEVERITY -> rule.defaultSeverity.toJson,
				CONFIGURATIONS -> JsArray(rule.configurationIdToName.map {
					case (id, value) =>
						JsObject(
							CONFIGURATION_ID -> JsString(id.toString),
							CONFIGURATION_NAME -> JsString(value)
						)
				}.toVector),
				IS_DISABLED -> JsBoolean(rule.isDisabled),
				DISABLED_DEVICES -> JsArray(rule.disabledDevices.map(_.toJson).toVector),
				DISABLED_LABELS -> JsArray(rule.disabledLabels.map(_.toJson).toVector),
				CATEGORIES -> JsArray(rule.categories.map(_.name.toJson).toVector),
				IS_SYSTEM_RULE -> JsBoolean(rule.isSystemRule)
			)
			// last_updated_at appears only when the rule has a timestamp, written as epoch
			// milliseconds.
			rule.lastUpdatedAt.map(lastUpdatedAt =>
				JsObject(ruleFields + (LAST_UPDATED_AT -> JsNumber(lastUpdatedAt.getMillis)))
			).getOrElse(JsObject(ruleFields))
		}

		override def read(json: JsValue): RuleDTO = {
			// Uses fields.get instead of getFields, so a missing key and a non-numeric value are
			// both read as no timestamp rather than an error.
			val lastUpdatedAt = json.asJsObject.fields.get(LAST_UPDATED_AT) match {
				case Some(JsNumber(lastUpdated)) => Some(lastUpdated)
				case _ => None
			}

			// All eleven keys are required with the JSON types in the pattern. Any mismatch throws
			// a ServiceException carrying the JSON.
			json.asJsObject.getFields(ID, NAME, DESCRIPTION, ACTION, SEVERITY, CONFIGURATIONS, IS_DISABLED,
				DISABLED_DEVICES, DISABLED_LABELS, CATEGORIES, IS_SYSTEM_RULE) match {
				case Seq(JsString(id), JsString(name), JsString(description), rawAction, rawSeverity,
				JsArray(configurations), JsBoolean(isDisabled), JsArray(disabledDevices), JsArray(disabledLabels),
				JsArray(categories), JsBoolean(isSystemRule)) =>
					// Devices and labels are collected into sets, so duplicates collapse.
					// Configurations become a map, so a repeated id keeps the last name.
					RuleDTO(id, name, description, rawAction.convertTo[AlertNotificationSettings],
						rawSeverity.convertTo[AlertSeverity],
						configurations.map(readConfiguration).toMap,
						isDisabled, disabledDevices.map(_.convertTo[String]).toSet,
						disabledLabels.map(_.convertTo[Long]).toSet,
						categories.map(x => RuleCategory.valueOf(x.convertTo[String])).toSet, isSystemRule,
						lastUpdatedAt.map(l => new DateTime(l.toLong)))
				case _ =>
					throw new ServiceException(s"Failed to read rule DTO from json: $json")
			}
		}

		/**
		 * The id must be a numeric string. For example, {"id":"7","name":"x"} gives (7, "x"),
		 * while "abc" makes toLong throw NumberFormatException.
		 */
		private def readConfiguration(rawConfiguration: JsValue): (Long, String) = {
			rawConfiguration.asJsObject.getFields(CONFIGURATION_ID, CONFIGURATION_NAME) match {
				case Seq(JsString(configurationId), JsString(configurationName)) =>
					(configurationId.toLong, configurationName)
				case _ =>
					throw new ServiceException(s"Failed to read configuration: $rawConfiguration")
			}
		}
	}

	implicit object ApiRuleMetadataConfigurationJsonFormat extends RootJsonFormat[RuleMetadataConfiguration] {
		private val SEVERITY = "severity"
		private val ACTION = "action"
		private val PARAMETER_VALUE = "value"
		private val PARAMETER_SOURCE = "source"

		/**
		 * Writes severity and action as nested {"value", "source"} objects. The set format merges
		 * these two keys into its own object.
		 */
		override def write(obj: RuleMetadataConfiguration): JsValue = JsObject(
			SEVERITY -> toJson(obj.severity), ACTION -> toJson(obj.action))

		override def read(json: JsValue): RuleMetadataConfiguration = {
			// Both keys must be present, or the pattern fails with a MatchError.
			val Seq(rawSeverity, rawAction) = json.asJsObject.getFields(SEVERITY, ACTION)

			RuleMetadataConfiguration(fromJson[AlertSeverity](rawSeverity), fromJson[AlertNotificationSettings](rawAction))
		}

		/**
		 * The value goes through A's writer and the source through the source format, so the
		 * source is written as a tag such as "GlobalSet".
		 */
		private def toJson[A](parameter: RuleMetadataConfigurationParameter[A])(implicit writer: JsonWriter[A]): JsValue = JsObject(
			PARAMETER_VALUE -> parameter.value.toJson, PARAMETER_SOURCE -> parameter.source.toJson)

		private def fromJson[A](json: JsValue)(implicit reader: JsonReader[A]): RuleMetadataConfigurationParameter[A] = {
			// The source must be a string, and it is resolved with withName rather than the source
			// format's read.
			val Seq(rawValue, JsString(rawSource)) = json.asJsObject.getFields(PARAMETER_VALUE, PARAMETER_SOURCE)
			RuleMetadataConfigurationParameter(rawValue.convertTo[A], ConfigurationParameterSource.withName(rawSource))
		}
	}

	/**
	 * Writes global and specific sets as one flat object. The isGlobal flag tells read which
	 * subtype to build, and specific sets add labels, devices and an optional updated_at.
	 */
	implicit object ApiConfigurationSetJsonFormat extends RootJsonFormat[ConfigurationSetDTO] {
		private val ID = "id"
		private val NAME = "name"
		private val IS_GLOBAL = "isGlobal"
		private val PARAMETERS = "parameters"
		private val LABELS = "labels"
		private val DEVICES = "devices"
		private val LABEL_ID = "id"
		private val LABEL_NAME = "name"
		private val CUSTOM_INSTRUCTIONS = "customInstructions"
		private val UPDATED_AT = "updated_at"

		/**
		 * Base keys, the merged severity and action keys, and the subtype keys are joined into one
		 * map. None of these key sets overlap, so no entry overwrites another.
		 */
		override def write(obj: ConfigurationSetDTO): JsValue = JsObject(Map(
			ID -> JsNumber(obj.id),
			NAME -> JsString(obj.name),
			IS_GLOBAL -> JsBoolean(obj.isGlobal),
			PARAMETERS -> JsArray(obj.dynamicParameters.map(_.toJson).toVector),
			CUSTOM_INSTRUCTIONS -> obj.customInstructions.map(JsString(_)).getOrElse(JsNull)
		) ++ obj.metadataConfiguration.toJson.asJsObject.fields ++ writeUniqueValues(obj))

		override def read(json: JsValue): ConfigurationSetDTO = {
			// Accepts a string, an absent key, or null. Any other JSON type throws a MatchError.
			val customInstructions = json.asJsObject.getFields(CUSTOM_INSTRUCTIONS) match {
				case Seq(JsString(instructions)) => Some(instructions)
				case Seq() => None
				case Seq(JsNull) => None
			}

			// Only a number, absence, or null is accepted here. The timestamp reaches only the
			// specific set, because a global set is built without one.
			val updatedAt: Option[DateTime] = json.asJsObject.getFields(UPDATED_AT) match {
				case Seq(JsNumber(updated)) => Some(new DateTime(updated.toLong))
				case Seq() => None
				case Seq(JsNull) => None
			}

			// These four keys are required. The numeric id is truncated to a Long when the DTO is
			// built.
			val Seq(JsNumber(id), JsString(name), JsBoolean(isGlobal), JsArray(rawParameters)) =
				json.asJsObject.getFields(ID, NAME, IS_GLOBAL, PARAMETERS)

			// Severity and action are read from the same top-level object, because write merged
			// them in at that level.
			val metadata = json.convertTo[RuleMetadataConfiguration]
			// Each parameter goes through the parameter DTO format, which needs every one of its
			// own keys.
			val parameters = rawParameters.map(_.convertTo[ConfigurationParameterDTO])
			if (isGlobal)
				GlobalConfigurationSetDTO(id.toLong, name, metadata, parameters, customInstructions)
			else
				readSpecificConfiguration(json, id, name, metadata, parameters, customInstructions, updatedAt)
		}

		private def writeUniqueValues(obj: ConfigurationSetDTO): Map[String, JsValue] = obj match {
			case _: GlobalConfigurationSetDTO =>
				Map()
			case dto: SpecificConfigurationSetDTO =>
				val fields = Map(
					LABELS -> JsArray(dto.labelIdToName.map {
						case (id, name) =>
							JsObject(
								LABEL_ID -> JsNumber(id),
								LABEL_NAME -> JsString(name))
					}.toVector),
					DEVICES -> JsArray(dto.deviceIds.map(JsString(_)).toVector)
				)
				// updated_at is added only when set, as epoch milliseconds.
				dto.updatedAt.map(lastUpdatedAt => fields + (UPDATED_AT -> JsNumber(lastUpdatedAt.getMillis))).getOrElse(fields)
		}

		private def readSpecificConfiguration(json: JsValue, id: BigDecimal, name: String, metadata: RuleMetadataConfiguration,
											  parameters: Seq[ConfigurationParameterDTO], customInstructions: Option[String], updatedAt: Option[DateTime]) = {
			// A specific set requires both labels and devices arrays, or a ServiceException is
			// thrown with the JSON.
			json.asJsObject.getFields(LABELS, DEVICES) match {
				case Seq(JsArray(rawLabels), JsArray(rawDevices)) =>
					// Every device entry must be a string, or the partial function throws a
					// MatchError.
					val devices = rawDevices.map { case JsString(deviceId) => deviceId }
					SpecificConfigurationSetDTO(id.toLong, name, metadata, parameters, customInstructions,
						rawLabels.map(readLabel).toMap, devices, updatedAt)
				case _ =>
					throw new ServiceException(s"Failed to read specific configuration DTO from json: $json")
			}
		}

		/**
		 * A label entry needs a numeric id and a string name. For example, {"id":3,"name":"lab"}
		 * gives (3, "lab").
		 */
		private def readLabel(rawLabel: JsValue): (Long, String) = {
			rawLabel.asJsObject.getFields(LABEL_ID, LABEL_NAME) match {
				case Seq(JsNumber(id), JsString(name)) => (id.toLong, name)
				case _ =>
					throw new ServiceException(s"Failed to read label: $rawLabel")
			}
		}
	}

	/**
	 * These case-class formats cover only each modification's own fields.
	 * ruleDisableModificationFormat adds and reads the "op" key around them.
	 */
	implicit val overrideRuleDisablesFormat = jsonFormat2(OverrideRuleDisables)
	implicit val addDisabledDeviceFormat = jsonFormat1(AddDisabledDevice)
	implicit val disableEntireRuleFormat = jsonFormat1(DisableEntireRule)

	/**
	 * Tells the disable modifications apart by the string in "op" and delegates the remaining
	 * fields to the matching case-class format.
	 */
	implicit val ruleDisableModificationFormat: RootJsonFormat[RuleDisableModification] = new RootJsonFormat[RuleDisableModification] {
		private val OPERATION = "op"

		override def read(json: JsValue): RuleDisableModification = {
			// A missing or unknown op fails the match, and this catch rethrows that failure and
			// any other as IllegalArgumentException with the pretty-printed JSON.
			try {
				json.asJsObject.getFields(OPERATION) match {
					case Seq(JsString(RuleDisableModification.OVERRIDE)) => json.convertTo[OverrideRuleDisables]
					case Seq(JsString(RuleDisableModification.ADD_DEVICE)) => json.convertTo[AddDisabledDevice]
					case Seq(JsString(RuleDisableModification.DISABLE_ENTIRE_RULE)) => json.convertTo[DisableEntireRule]
				}
			} catch {
				// Any failure is reported together with the json that could not be read
				case ex: Exception => throw new IllegalArgumentException(s"Failed to read rule update from json: " +
					s"${json.prettyPrint}", ex)
			}
		}

		override def write(obj: RuleDisableModification): JsValue = {
			JsObject(obj match {
				// Each write takes the subtype's own fields and adds the op key that read
				// dispatches on, so the two stay symmetric.
				case overrideRuleDisables: OverrideRuleDisables => overrideRuleDisables.toJson.asJsObject.fields +
					(OPERATION -> JsString(RuleDisableModification.OVERRIDE))
				case addDisabledDevice: AddDisabledDevice => addDisabledDevice.toJson.asJsObject.fields +
					(OPERATION -> JsString(RuleDisableModification.ADD_DEVICE))
				case disableEntireRule: DisableEntireRule => disableEntireRule.toJson.asJsObject.fields +
					(OPERATION -> JsString(RuleDisableModification.DISABLE_ENTIRE_RULE))
			})
		}
	}

	/**
	 * Generated formats for request bodies, where the number in each jsonFormatN call must equal
	 * the case class's field count.
	 */
	implicit val patchRuleFormat = jsonFormat1(RulesApiV1.PatchRule)
	implicit val postConfiguration = jsonFormat1(RulesApiV1.PostConfiguration)
	implicit val postRunRule = jsonFormat1(RulesApiV1.PostRunRule)
	implicit val patchConfigurationFormat = jsonFormat8(RulesApiV1.PatchConfiguration)
	implicit val exclusionLabelFormat = jsonFormat2(LabelExclusion)
	implicit val exclusionDeviceFormat = jsonFormat2(DeviceExclusion)
	/**
	 * The exclusion formats rely on the label and device exclusion formats declared just above,
	 * which must come first for implicit resolution.
	 */
	implicit val exclusionsFormat = jsonFormat6(IssueItemExclusion)
	implicit val ruleExclusionsFormat = jsonFormat2(RuleExclusions.apply)
	implicit val postExclusionFormat = jsonFormat3(RulesApiV1.PostExclusion)
	implicit val patchExclusionFormat = jsonFormat3(RulesApiV1.PatchExclusion)
}
