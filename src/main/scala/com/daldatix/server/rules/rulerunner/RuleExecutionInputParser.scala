/*
 * Turns a YAML text into a RuleExecutionInput holding a list of devices and a map of configuration
 * parameters, reporting every structural problem as a RuleInputParsingException. The public parse
 * method runs the whole text through the injected YamlParser, then walks the tree top-down:
 * devices, then each device's tags and metrics, then each metric as either a time series or a
 * snapshot. Scalar leaves such as device IDs, tag keys and values and parameter values pass
 * through parsePrimitive, so strings, numbers and booleans are all accepted and turned into
 * strings. The companion object holds the YAML keywords every step matches on, and the parser
 * keeps no state between calls.
 */
package com.daldatix.server.rules.rulerunner

import com.daldatix.server.common.ParameterValue
import com.daldatix.server.common.data.{Snapshot, TimedSnapshotValue}
import com.daldatix.utils.common.yaml.YamlParser
import net.jcazevedo.moultingyaml._

import scala.util.control.NonFatal

/**
  * Parses [[RuleExecutionInput]] out of a YAML string.
  *
  * @param yamlParser The YAML parser to use
  */
class RuleExecutionInputParser(yamlParser: YamlParser = new YamlParser()) {

  @throws[RuleInputParsingException]
  def parse(rawInput: String): RuleExecutionInput = {
    // Try.recover turns a throw inside its handler into a new Failure, so .get rethrows the
    // wrapped RuleInputParsingException, with the parser's error as its cause, instead of the raw
    // parser error.
    val yaml = yamlParser.parse(rawInput)
      .recover {
        case NonFatal(e) => throw new RuleInputParsingException("Failed to parse YAML out of input", e)
      }
      .get
    // Devices are parsed before parameters, so a root that is not a mapping fails here with "YAML
    // must be in key-value format", even though parseConfigurationParameters would accept such a
    // root.
    val devices = parseDevices(yaml)
    val parameters = parseConfigurationParameters(yaml).mapValues(_.asString)
    RuleExecutionInput(devices, parameters)
  }

  @throws[RuleInputParsingException]
  private def parseDevices(yaml: YamlValue): Seq[RuleExecutionDeviceInput] = yaml match {
    case YamlObject(fields) =>
      val rawDevices = fields
        .collectFirst {
          // The fields form a Map, so at most one entry has the key "devices"; collectFirst works
          // here as a lookup that also checks the value's shape.
          case (YamlString(RuleExecutionInputParser.KEYWORD_DEVICES), YamlObject(devices)) => devices
          case (YamlString(RuleExecutionInputParser.KEYWORD_DEVICES), _) =>
            throw new RuleInputParsingException(
              s"'${RuleExecutionInputParser.KEYWORD_DEVICES}' section must be in key-value format")
        }
        .getOrElse(throw new RuleInputParsingException(
          s"Couldn't find the '${RuleExecutionInputParser.KEYWORD_DEVICES}' section"))

      rawDevices.map {
        case (key, value) => parseDevice(key, value)
      }.toSeq

    case _ => throw new RuleInputParsingException("YAML must be in key-value format")
  }

  @throws[RuleInputParsingException]
  private def parseDevice(key: YamlValue, value: YamlValue): RuleExecutionDeviceInput = {
    val deviceId = parsePrimitive(key, "Device ID")
    val tags = parseTags(value)
    val metrics = parseMetrics(value)
    RuleExecutionDeviceInput(deviceId, tags, metrics)
  }

  @throws[RuleInputParsingException]
  private def parseTags(device: YamlValue) = {
    val optionalTags = device match {
      case YamlObject(props) => props.collectFirst {
        case (YamlString(RuleExecutionInputParser.KEYWORD_TAGS), tags @ YamlObject(_)) => tags
        case (YamlString(RuleExecutionInputParser.KEYWORD_TAGS), value) =>
          throw new RuleInputParsingException(
            s"${RuleExecutionInputParser.KEYWORD_TAGS} must be in a key-value format, but instead was: $value")
      }

      case _ => None
    }

    optionalTags
      .map(_
        .asInstanceOf[YamlObject]
        .fields
        .map {
          case (rawKey, rawValue) =>
            val key = parsePrimitive(rawKey, "Tag key")
            val value = parsePrimitive(rawValue, s"Value of tag '$key'")
            key -> value
        })
      .getOrElse(Map())
  }

  @throws[RuleInputParsingException]
  private def parseMetrics(device: YamlValue): Seq[RuleExecutionMetricInput[_]] = {
    val optionalMetrics = device match {
      case YamlObject(props) => props.collectFirst {
        case (YamlString(RuleExecutionInputParser.KEYWORD_METRICS), YamlArray(metrics)) => metrics
        case (YamlString(RuleExecutionInputParser.KEYWORD_METRICS), YamlSet(metrics)) => metrics.toSeq
        case (YamlString(RuleExecutionInputParser.KEYWORD_METRICS), value) =>
          throw new RuleInputParsingException(
            s"${RuleExecutionInputParser.KEYWORD_METRICS} must be in an array / set format, but instead was: $value")
      }

      case _ => None
    }

    optionalMetrics.map(_.map(parseMetric)).getOrElse(Seq())
  }

  @throws[RuleInputParsingException]
  private def parseMetric(rawMetric: YamlValue): RuleExecutionMetricInput[_] = {
    @throws[RuleInputParsingException]
    def getValue(fields: Map[YamlValue, YamlValue], key: String) = {
      fields.collectFirst {
        case (YamlString(`key`), rawValue) => parsePrimitive(rawValue, s"'$key' of metric")
      }.getOrElse(throw new RuleInputParsingException(s"Couldn't find metric '$key'"))
    }

    rawMetric match {
      case YamlObject(fields) =>
        // The name is read before the type, so a metric lacking both reports the missing name
        // first.
        val name = getValue(fields, RuleExecutionInputParser.KEYWORD_METRIC_NAME)

        val tags = parseTags(rawMetric)

        // The type is lowercased before matching, so "TS" and "Snapshot" are accepted as well as
        // "ts" and "snapshot".
        getValue(fields, RuleExecutionInputParser.KEYWORD_METRIC_TYPE).toLowerCase match {
          case RuleExecutionInputParser.KEYWORD_METRIC_TYPE_TIMESERIES => parseTimeSeries(fields, name, tags)
          case RuleExecutionInputParser.KEYWORD_METRIC_TYPE_SNAPSHOT => parseSnapshot(fields, name, tags)
          case other => throw new RuleInputParsingException(s"Unknown metric type: $other")
        }

      case _ =>
        throw new RuleInputParsingException(
          s"Metric must be in a key-value format, but instead was: $rawMetric")
    }
  }

  @throws[RuleInputParsingException]
  private def parseTimeSeries(metricFields: Map[YamlValue, YamlValue], name: String, tags: Map[String, String]): RuleExecutionTimeSeriesInput[_] = {
    @throws[RuleInputParsingException]
    def getOptionalInteger(key: String) = metricFields.collectFirst {
      case (YamlString(`key`), YamlNumber(number)) if number.isValidInt => number.toIntExact
      case (YamlString(`key`), value) =>
        throw new RuleInputParsingException(s"'$key' must be an integer")
    }

    val step: Option[Int] = getOptionalInteger(RuleExecutionInputParser.KEYWORD_TS_STEP)
    val shift: Option[Int] = getOptionalInteger(RuleExecutionInputParser.KEYWORD_TS_SHIFT)

    val rawData = metricFields
      .collectFirst {
        // Unlike metrics, time-series data must be a YAML sequence; a set falls into the next case
        // and throws.
        case (YamlString(RuleExecutionInputParser.KEYWORD_METRIC_DATA), YamlArray(data)) => data
        case (YamlString(RuleExecutionInputParser.KEYWORD_METRIC_DATA), value) =>
          throw new RuleInputParsingException(
            s"Metric '${RuleExecutionInputParser.KEYWORD_METRIC_DATA}' section must be in array format, but instead was: $value")
      }
      .getOrElse(throw new RuleInputParsingException(
        s"Metric '$name' is missing '${RuleExecutionInputParser.KEYWORD_METRIC_DATA}' section"))

    // Every number becomes a Double, and gaps may be written either as YAML null or as the quoted
    // string "null". For example, [1, null, "null", 2.5] gives Some(1.0), None, None, Some(2.5).
    val data = rawData.map {
      case YamlNumber(number) => Some(number.toDouble)
      case YamlString(RuleExecutionInputParser.KEYWORD_TS_EMPTY_VALUE) => None
      case YamlNull => None
      case other => throw new RuleInputParsingException(
        s"Time-series value must be either '${RuleExecutionInputParser.KEYWORD_TS_EMPTY_VALUE}' or a number, but instead was: $other")
    }

    RuleExecutionTimeSeriesInput(
      name = name,
      tags = tags,
      data = data,
      step = step,
      shift = shift)
  }

  @throws[RuleInputParsingException]
  private def parseSnapshot(metricFields: Map[YamlValue, YamlValue], name: String, tags: Map[String, String]): RuleExecutionSnapshotInput[_] = {
    val rawData = metricFields
      .collectFirst {
        case (YamlString(RuleExecutionInputParser.KEYWORD_METRIC_DATA), YamlObject(data)) => data
        case (YamlString(RuleExecutionInputParser.KEYWORD_METRIC_DATA), value) =>
          throw new RuleInputParsingException(
            s"Metric '${RuleExecutionInputParser.KEYWORD_METRIC_DATA}' section must be in key-value format, but instead was: $value")
      }
      .getOrElse(throw new RuleInputParsingException(
        s"Metric '$name' is missing '${RuleExecutionInputParser.KEYWORD_METRIC_DATA}' section"))

    // Only most-recent is required. The three slots get the fallback timestamps 0, -1 and -2,
    // which are used wherever a slot omits its timestamp or first-seen field.
    val mostRecent = parseSnapshotTimedValue(
      rawData,
      RuleExecutionInputParser.KEYWORD_SNAPSHOT_MOST_RECENT,
      0L).getOrElse(throw new RuleInputParsingException(s"Metric '$name' must have a most-recent value"))

    val middle = parseSnapshotTimedValue(
      rawData,
      RuleExecutionInputParser.KEYWORD_SNAPSHOT_MIDDLE,
      -1L)

    val oldest = parseSnapshotTimedValue(
      rawData,
      RuleExecutionInputParser.KEYWORD_SNAPSHOT_OLDEST,
      -2L)

    // The metric's tags are stored both inside the Snapshot and on the surrounding input.
    val snapshot = Snapshot(
      mostRecent = mostRecent,
      middle = middle,
      oldest = oldest,
      tags = tags)

    RuleExecutionSnapshotInput(
      name = name,
      tags = tags,
      data = snapshot)
  }

  @throws[RuleInputParsingException]
  private def parseSnapshotTimedValue(dataFields: Map[YamlValue, YamlValue], key: String, defaultTimestamp: Long) = {
    @throws[RuleInputParsingException]
    def parseTimestamp(valueFields: Map[YamlValue, YamlValue], key: String): Long = {
      valueFields.collectFirst {
        // isValidLong is false for fractional numbers and for numbers beyond the Long range, so
        // these go to the next case and throw instead of being truncated.
        case (YamlString(`key`), YamlNumber(number)) if number.isValidLong => number.toLongExact
        case (YamlString(`key`), value) => throw new RuleInputParsingException(s"Timestamp must be an integer, but instead was: $value")
      }
    }.getOrElse(defaultTimestamp)

    dataFields.collectFirst {
      case (YamlString(`key`), YamlObject(valueFields)) =>
        val timestamp = parseTimestamp(valueFields, RuleExecutionInputParser.KEYWORD_SNAPSHOT_VALUE_TIME)
        val firstSeen = parseTimestamp(valueFields, RuleExecutionInputParser.KEYWORD_SNAPSHOT_VALUE_FIRST_SEEN)
        val value = parseSnapshotValue(valueFields)
        TimedSnapshotValue(
          timestamp = timestamp,
          firstSeen = firstSeen,
          value = value)
      case (YamlString(`key`), value) =>
        throw new RuleInputParsingException(s"Metric '$key' section must be in key-value format, but instead was: $value")
    }
  }

  @throws[RuleInputParsingException]
  private def parseSnapshotValue(valueFields: Map[YamlValue, YamlValue]): Any = {
    def parseDimension(rawDimension: YamlValue): Map[String, String] = {
      rawDimension match {
        case YamlObject(dimensionFields) => dimensionFields.map {
          case (rawKey, rawValue) =>
            val key = parsePrimitive(rawKey, "Dimension entry key")
            val value = parsePrimitive(rawValue, s"Dimension value of entry '$key'")
            key -> value
        }
        // A null dimension counts as an empty map, so "single:" with nothing after it parses to
        // Map() rather than failing.
        case YamlNull => Map()
        case other =>
          throw new RuleInputParsingException(
            s"Snapshot dimension must be in key-value format or null, but instead was: $other")
      }
    }

    val single = valueFields.collectFirst {
      case (YamlString(RuleExecutionInputParser.KEYWORD_SNAPSHOT_VALUE_SINGLE), rawDimension) => parseDimension(rawDimension)
    }
    val multi = valueFields.collectFirst {
      case (YamlString(RuleExecutionInputParser.KEYWORD_SNAPSHOT_VALUE_MULTI), YamlArray(rawDimensions)) =>
        rawDimensions.map(parseDimension)
      // A null multi counts as an empty list of dimensions rather than as missing.
      case (YamlString(RuleExecutionInputParser.KEYWORD_SNAPSHOT_VALUE_MULTI), YamlNull) =>
        Seq()
      case (YamlString(RuleExecutionInputParser.KEYWORD_SNAPSHOT_VALUE_MULTI), other) =>
        throw new RuleInputParsingException(
          s"Snapshot '${RuleExecutionInputParser.KEYWORD_SNAPSHOT_VALUE_MULTI}' value must be in array format or null, but instead was: $other")
    }

    (single, multi) match {
      case (Some(singleValue), None) => singleValue
      case (None, Some(multiValue)) => multiValue
      case (Some(_), Some(_)) => throw new RuleInputParsingException(
        s"Snapshot cannot have both '${RuleExecutionInputParser.KEYWORD_SNAPSHOT_VALUE_SINGLE}' and '${RuleExecutionInputParser.KEYWORD_SNAPSHOT_VALUE_MULTI}' values")
      case (None, None) => throw new RuleInputParsingException(
        s"Snapshot must have either a '${RuleExecutionInputParser.KEYWORD_SNAPSHOT_VALUE_SINGLE}' or '${RuleExecutionInputParser.KEYWORD_SNAPSHOT_VALUE_MULTI}' value")
    }
  }

  @throws[RuleInputParsingException]
  private def parseConfigurationParameters(yaml: YamlValue) = {
    val optionalParameters = yaml match {
      case YamlObject(props) => props.collectFirst {
        case (YamlString(RuleExecutionInputParser.KEYWORD_CONFIG_PARAMS), params @ YamlObject(_)) => params
        case (YamlString(RuleExecutionInputParser.KEYWORD_CONFIG_PARAMS), value) =>
          throw new RuleInputParsingException(
            s"${RuleExecutionInputParser.KEYWORD_CONFIG_PARAMS} must be in a key-value format, but instead was: $value")
      }

      case _ => None
    }

    optionalParameters
      .map(_
        .asInstanceOf[YamlObject]
        .fields
        .map {
          case (rawKey, rawValue) =>
            val key = parsePrimitive(rawKey, "Configuration parameter key")
            val value = parsePrimitive(rawValue, s"Value of configuration parameter '$key'")
            key -> new ParameterValue(value)
          case (other, _) =>
            throw new RuleInputParsingException(
              s"Configuration parameter key must be a string, but instead was: $other")
        })
      .getOrElse(Map())
  }

  @throws[RuleInputParsingException]
  private def parsePrimitive(value: YamlValue, name: String): String = value match {
    case YamlString(string) => string
    case YamlNumber(number) => number.toString
    case YamlBoolean(boolean) => boolean.toString
    case other =>
      throw new RuleInputParsingException(s"$name must be either a string, number or boolean, but instead was: $other")
  }
}

object RuleExecutionInputParser {
  private val KEYWORD_DEVICES = "devices"
  private val KEYWORD_TAGS = "tags"
  private val KEYWORD_METRICS = "metrics"
  private val KEYWORD_METRIC_NAME = "name"
  private val KEYWORD_METRIC_TYPE = "type"
  private val KEYWORD_METRIC_TYPE_TIMESERIES = "ts"
  private val KEYWORD_METRIC_TYPE_SNAPSHOT = "snapshot"
  private val KEYWORD_METRIC_DATA = "data"
  private val KEYWORD_TS_STEP = "step"
  private val KEYWORD_TS_SHIFT = "shift"
  /**
   * Compared against the quoted YAML string, while a YAML null is handled separately in
   * parseTimeSeries.
   */
  private val KEYWORD_TS_EMPTY_VALUE = "null"
  private val KEYWORD_SNAPSHOT_MOST_RECENT = "most-recent"
  private val KEYWORD_SNAPSHOT_MIDDLE = "middle"
  private val KEYWORD_SNAPSHOT_OLDEST = "oldest"
  private val KEYWORD_SNAPSHOT_VALUE_TIME = "timestamp"
  private val KEYWORD_SNAPSHOT_VALUE_FIRST_SEEN = "first-seen"
  private val KEYWORD_SNAPSHOT_VALUE_SINGLE = "single"
  private val KEYWORD_SNAPSHOT_VALUE_MULTI = "multi"
  private val KEYWORD_CONFIG_PARAMS = "config-parameters"
}

class RuleInputParsingException(message: String) extends Exception(message) {

  /**
   * Exception(message) leaves the cause unset, so initCause sets it here once; the JDK allows
   * initCause only once, so later calls throw.
   */
  def this(message: String, cause: Throwable) {
    this(message)
    initCause(cause)
  }

  /**
    * Constructs a new exception with the specified cause and a detail
    * message of <tt>(cause==null ? null : cause.toString())</tt> (which
    * typically contains the class and detail message of <tt>cause</tt>).
    *
    * @param cause the cause (which is saved for later retrieval by the
    *              {@link #getCause()} method).  (A <tt>null</tt> value is
    *              permitted, and indicates that the cause is nonexistent or
    *              unknown.)
    */
  def this(cause: Throwable) {
    // A null cause yields a null message, and the cause is then fixed as null through initCause.
    this(Option(cause).map(_.toString).orNull, cause)
  }

  /**
    * Constructs a new exception with <tt>null</tt> as its
    * detail message.  The cause is not initialized, and may subsequently be
    * initialized by a call to {@link #initCause}.
    */
  def this() {
    // The ascription picks the String constructor, because a bare null would fit both the String
    // and Throwable overloads.
    this(null: String)
  }
}
