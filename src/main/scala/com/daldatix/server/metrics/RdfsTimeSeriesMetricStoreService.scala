package com.daldatix.server.metrics

import com.daldatix.apidata.metrics.{GlobalTags, LiveConfigTags}
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.common.data.conditions._
import com.daldatix.server.metrics.trends.{DisplayUnits, Measurement}
import com.daldatix.server.rememberall.base.implicits.{EntityBaseMeta, MeasurementsMapperClassHints}
import com.daldatix.server.rememberall.rrd.dao.TrendsDao
import com.daldatix.server.rememberall.rrd.entities.RationalTrendData
import com.daldatix.server.trends.TrendsMeasurementRegistry
import com.daldatix.timeseriesstore.db.{DataPoints, MetricDataPoint, MetricDataPoints, TimeSeriesMetricStore}

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.language.postfixOps

/**
  * A service for retrieving metrics from Rdfs using the [[TimeSeriesMetricStore]] interface.
  * Should only be used for trends related queries.
  */
class RdfsTimeSeriesMetricStoreService(val db : TrendsDao, trendsRegistry: TrendsMeasurementRegistry, queryParser: RdfsQueryParser)
  extends TimeSeriesMetricStore[Double] {
  val PREFIX_LABEL = "Choose Key: "
  val PREFIX_TRIMMED = "ChooseKey:"

  override def find(condition: TagsStoreCondition,
           from: Long,
           until: Long,
           tagKeys: Set[String]): Seq[DataPoints[Double]] =
  {
    // Gaps are kept (filterNoneValues is false) because DataPoints carries only a start time and a
    // step, so each value's time comes from its position; dropping empty points would shift every
    // later value.
    findTrends(condition, from, until, tagKeys, false).map(trend => {
      val datapoints = trend.points.map(_.value)
      val tags = buildTagsMap(trend.deviceId,
        trend.metricName,
        trend.metricUnits,
        trend.metricType,
        trend.identifier)

      new DataPoints(tags, datapoints, from, trend.step)
    })
  }

  /**
    * query and retrieve the trends data (special format)
    * the query should have a special format like the other normal trends queries
    * the result will be a list of the relevant trends that can be retrieve by the query with: the value for each step and the 'subName' of the trend with all the other data as meta
    *
    * @param filterNoneValues if true this will filter out the empty data points (not included in response)
    * @return the trends data (if any)
    */
  def findTrends(condition: TagsStoreCondition,
                 from: Long,
                 until: Long,
                 tagKeys: Set[String],
                 filterNoneValues: Boolean): Seq[MetricDataPoints] = {
    val deviceId = queryParser.getValueFromQuery(condition, RdfsQueryParser.DEVICE_ID)
    val imName = queryParser.getValueFromQuery(condition, GlobalTags.MetricNameTag)
    val domain = queryParser.getValueFromQuery(condition, RdfsQueryParser.DOMAIN_ID)

    // The registry holds the decoded name, so a UI name like "CPU [avg]" is looked up as "CPU
    // (avg)".
    val measurement = trendsRegistry.getMeasurements.find(_.name == decodeUiName(imName))
    val measurementsSubName = getSubNames(deviceId, imName, domain, getQuerySubNamesByImName(condition, imName))
    val measurementName = measurement.map {x =>
      x.measurement.getMeasurementsForSubParamExtraction.getSimpleName.replace(RdfsTimeSeriesMetricStoreService.RD_FILE_POSTFIX,"")}.toList
    val measurementUnits = measurement.map(_.displayUnits).getOrElse(DisplayUnits.Number)
    val measurementType = measurementDataType(measurement)

    val trends = for {
      m <- measurementName
      subName <- measurementsSubName
      dataPoints = readData(from, until, deviceId, domain, m, subName)
      trendsDataPoints = dataPoints.map(x=> new MetricDataPoint(x.value, x.time))
      // The step is taken from the first two points before empty values are filtered, e.g. points
      // at 1000 and 61000 give 60000; with fewer than two points DEFAULT_STEP is used.
      step = calcStep(trendsDataPoints)
      filteredDataPoints = trendsDataPoints.filter{ x=>
        filterNoneValues == false || x.value.isDefined
      }
    } yield MetricDataPoints(
      metricName = imName,
      domain = domain,
      deviceId = deviceId,
      identifier = subName.getOrElse(imName),
      metricType = measurementType,
      metricUnits = measurementUnits.toString(),
      startTime = from,
      step = step,
      points = filteredDataPoints)

    // Trends whose points are all empty are dropped here even when filterNoneValues is false.
    cleanQueryResults(trends)
  }

  def getDomainsOfDeviceId(deviceId: String): List[String] = {
    // The OS domain comes first, the rest alphabetically.
    db.getDomains(deviceId).asScala.toList.sortWith(customDomainSort)
  }

  def getTagsValuesByDeviceId(deviceId: String, domain:String, imName: String): List[String] = {
    val decodedImName = decodeUiName(imName)
    val measurement = trendsRegistry.getMeasurements.find(_.name == decodedImName);
    measurement match {
      case Some(x) => db.getAvailableDsNames(deviceId, domain, x.measurement.getMeasurementsForSubParamExtraction).toList.sorted
      case None => List.empty
    }
  }

  def getAvailableImNames(deviceId: String, domain:String): List[String] = {
    val measurements = trendsRegistry.getMeasurements
    val deviceTrends = db.getDeviceTrends(deviceId, domain)

    val measurementsMap = measurements.foldLeft(Map[Object, String]()) { (namesMap, m) =>
      namesMap + (MeasurementsMapperClassHints.hintFor(m.measurement.getMeasurementsForSubParamExtraction) -> encodeUiName(m.name))
    }

    // Device trends with no registered measurement map to "" and are dropped; distinct removes
    // repeats when several trends map to the same name.
    deviceTrends.map(x => measurementsMap.getOrDefault(x,"")).filter ( _ != "").toList.distinct.sorted
  }

  private def buildTagsMap(deviceId: String,
                           imName: String,
                           displayUnits: String,
                           dataType: String,
                           identifier: String): Map[String, String] = {
    Map[String,String](RdfsQueryParser.DEVICE_ID -> deviceId,
      GlobalTags.MetricNameTag -> imName,
      GlobalTags.TsDataTypeTag -> dataType,
      LiveConfigTags.DISPLAY_TYPE_TAG -> displayUnits.toString,
      RdfsTimeSeriesMetricStoreService.IDENTIFIER_TAG_KEY -> identifier
    )
  }

  // counters are reported as rates, a measurement without a data type as a gauge
  private def measurementDataType(measurement: Option[Measurement]): String = {
    // Option guards against a null data type, which then counts as a gauge.
    measurement.flatMap(x => Option(x.measurement.getMeasurementDataType)) match {
      case Some("counter") => "rate"
      case Some(other) => other
      case None => "gauge"
    }
  }

  // fetch the trend data of one sub-name over the requested period
  private def readData(from: Long, until: Long, deviceId: String, domain: String, m: String, subName: Option[String]): List[RationalTrendData] = {
    // The period in milliseconds, read backwards from until, e.g. from 0 and until 3600000 fetch
    // one hour.
    val requiredHistoryLength = until - from
    db.fetch(EntityBaseMeta(deviceId, domain), m, subName, None, requiredHistoryLength milliseconds, Some(until)).toList
  }

  // get the sub-names list by query or by fetching them from db
  private def getSubNames(deviceId: String, imName: String, domain: String, querySubNames: Set[String]): List[Option[String]] = {
    val subNamesList =
      if (querySubNames.isEmpty){
        getTagsValuesByDeviceId(deviceId, domain, imName).map(Option(_))
      }
      else {
        querySubNames.toList.map(Option(_))
      }
    // With no sub-names from the query or the db, a single None entry makes the measurement still
    // be read once, without a sub-name.
    if (subNamesList.isEmpty) List(None) else subNamesList
  }

  private def getQuerySubNamesByImName(query: TagsStoreCondition, uiName: String): Set[String] = query match {
    case q: And =>
      // Query keys use the UI name with spaces removed, e.g. "CPU Usage" becomes "CPUUsage".
      val imName = uiName.replace(" ", "")

      // collects the values of all the Equals conditions on imName, including nested Or conditions
      def getEqualValueByKey(col: Seq[TagsStoreCondition]): Set[String] =
        col.foldLeft(Set.empty[String]) { (acc, condition) =>
          condition match {
            // Matches Equals conditions directly under the And and, recursively, inside Or
            // conditions; other conditions are ignored.
            case Equals(key, x) if key == imName => acc ++ Set(x)
            case Or(nestedCondition) => acc ++ getEqualValueByKey(nestedCondition)
            case _ => acc
          }
        }

      getEqualValueByKey(q.conditions)
    // Only an And at the top level is accepted; any other condition throws.
    case _ => throw new RuntimeException("invalid query")
  }

  /**
   * A name that already contains square brackets does not come back unchanged after encode and
   * decode.
   */
  private[metrics] def encodeUiName(src: String): String = src.replace("(", "[").replace(")", "]")

  private[metrics] def decodeUiName(src: String): String = src.replace("[", "(").replace("]", ")")

  private def calcStep: PartialFunction[List[MetricDataPoint], Long] = {
    case first :: second :: _ => second.timestamp - first.timestamp
    case _ => RdfsTimeSeriesMetricStoreService.DEFAULT_STEP
  }

  private def cleanQueryResults(results: Seq[MetricDataPoints]): Seq[MetricDataPoints] = results.filter(_.points.exists(_.value.nonEmpty))

  // the daldatix domain is sorted first, the rest alphabetically
  private[metrics] def customDomainSort: (String, String) => Boolean = (a, b) => {
    if (a == RdfsTimeSeriesMetricStoreService.DALDATIX_DOMAIN) true
    else if (b == RdfsTimeSeriesMetricStoreService.DALDATIX_DOMAIN) false
    else a < b
  }

  override def fetchTagsDistinctValues(tagKeys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Set[Map[String, String]] = {
    //Not needed in this context
    Set.empty
  }

  def getDistinctCombs(tagKeys: Set[String], condition: Map[String, String], optionalKeys: Set[String]): Set[Map[String, String]] = {
    //Not needed in this context
    Set.empty
  }

  override def getKeys: Set[String] = {
    //Not needed in this context
    Set.empty
  }

  override def findLast(condition: TagsStoreCondition, tagKeys: Set[String]): Seq[DataPoints[Double]] = {
    //Not needed in this context
    Seq.empty
  }

  override def getValues(key: String): Set[String] = {
    //Not needed in this context
    Set.empty
  }

  override def capacity: TimeSpan = {
    TimeSpan.INFINITE
  }

  override def insert(tags: Map[String, String], timestamp: Long, value: Double): Unit = {
    //Not support in this implementation
  }
}

object RdfsTimeSeriesMetricStoreService {
  /**
   * In milliseconds: one minute.
   */
  val DEFAULT_STEP = 60 * 1000
  val RD_FILE_POSTFIX = "M2"
  val IDENTIFIER_TAG_KEY = "identifier"
  val DALDATIX_DOMAIN = "OS"

  private case class IterableGraphData(subName: Option[String], data: Seq[Option[Double]], step: Long)
}
