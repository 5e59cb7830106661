/*
 * Stores trend measurements in per-series rrd4j round-robin files under a root directory laid out
 * as device, domain, optional customer and series name, and reads them back over a requested time
 * window. Writes go through add, which opens or creates the file, keeps its data sources,
 * heartbeat and value limits in line with the incoming trend, and pushes one sample. Reads pick a
 * starting resolution from the configured rates and may step to coarser rates while they fill
 * noticeably more points. Open databases are kept in a path-keyed map, bounded by the process file
 * limits when enabled, and released by close. The companion builds the instance and its sorted,
 * re-indexed rate list from configuration.
 */
package com.daldatix.server.rememberall.rrdfs

import java.io.Closeable
import java.nio.file.{Files, Path}
import java.util

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.rememberall.base.implicits.{EntityBaseMeta, MeasurementsMapperClassHints, PaddedMeasurement}
import com.daldatix.server.rememberall.measurements.entities.base._
import com.daldatix.server.rememberall.rrd.entities._
import com.daldatix.server.rememberall.rrdfs.implicits.RrdImplicits.{TrendClassifier, TrendName}
import com.daldatix.server.rememberall.rrdfs.implicits.RrdImplicits._
import com.daldatix.server.rememberall.utils.Logging
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.filesystem.FileUtils
import org.rrd4j.ConsolFun
import org.rrd4j.core._

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.util.Try
import scala.util.control.NonFatal

/**
 * Rates must be sorted ascending by rateInMillis with index equal to position, as apply builds
 * them; archives are created in this order and fetches walk rates by index.
 */
class RrdFs(root: Path, rates: Seq[RrdFs.TrendsRate], softlimit : String, hardLimit: String, limitRrdMap:Boolean) extends Closeable with Logging {

  import RrdFs._

  /**
   * Cache of open databases keyed by the file path string, shared by the write and read paths;
   * entries are replaced when a file is reopened with new data sources.
   */
  private val pathToDb = mutable.Map.empty[String, RrdDb]

  /**
   * Cache bound taken as 90% of the smaller of the soft and hard limits, e.g. soft "1024" and hard
   * "4096" give round(921.6) = 922.
   */
  private val maxPathToDbItems:Long = {
    def getUlimit(ulimit:String):Long = {
        if ("unlimited".equals(ulimit)) {
          Long.MaxValue
        }
        // Any value that does not parse as a number, such as "unlimited" or the "Unknown" default,
        // yields Long.MaxValue, which leaves the cache effectively unbounded.
        scala.util.Try(ulimit.toLong).getOrElse(Long.MaxValue)
    }

    val ulimit = Math.round(Math.min(getUlimit(softlimit),getUlimit(hardLimit)) * 0.9)
    logger.info(s"soft limit configured: '$softlimit'")
    logger.info(s"hard limit configured: '$hardLimit'")
    logger.info(s"combined limit configured: '$ulimit'")
    logger.info(s"limit rrd map Flag: '$limitRrdMap'")
    ulimit
  }

  /**
   * Closes every cached database; a failure is logged and does not stop the remaining closes, and
   * the map is emptied afterwards.
   */
  override def close(): Unit = {
    pathToDb.foreach { case (key, db) =>
      try {
        logger.debug(s"closing RrdDb '$key'")
        db.close()
      } catch {
        case NonFatal(e) => logger.error(s"failed to close RrdDb '$key'", e)
      }
    }
    pathToDb.clear()
  }

  /**
   * Takes the classifier only from Classifier entities and ignores entities that are not version-2
   * trends; the series name comes from the class hint, and the Try result is dropped.
   */
  def add(paddedMeasurement: PaddedMeasurement): Unit = {
    val classifier = paddedMeasurement.entity match {
      case v: Classifier => Option(v.classifier)
      case _ => None
    }
    paddedMeasurement.entity match {
      case trend@(_: MeasurementVersion2Base with TrendBase) =>
        add(trend, paddedMeasurement.meta, MeasurementsMapperClassHints.hintFor(trend), classifier)
      case _ =>
    }
  }

  /**
   * Appends the classifier with slashes replaced so it stays one path segment, e.g. "cpu" and
   * "a/b" give "cpu_a_b".
   */
  private def getNameWithClassifier(name: String, classifier: TrendClassifier): String = {
    classifier match {
      case Some(s) =>
        s"${name}_${s.replace('/', '_')}"
      case None => name
    }
  }

  /**
   * Timestamps arrive in milliseconds and are written as whole seconds; opening or writing errors
   * come back as a Failure rather than being thrown.
   */
  def add(trend: MeasurementVersion2Base with TrendBase,
          meta: EntityBaseMeta,
          name: TrendName,
          classifier: TrendClassifier,
          startTime: Option[Long] = None): Try[Unit] = {
    getOrCreateRrdDbFromCache(trend, meta, name, classifier, startTime).map { db =>
      trend match {
        case v: Trend if v.trendValue._1.nonEmpty =>
          val nameDs = MeasurementsMapperClassHints.hintFor(trend)
          val (data, time) = v.trendValue
          val sample = db.createSample(time / millisInSecond)
          sample.setValue(nameDs, data.get)
          sample.update()
        case v: MultipleTrends =>
          v.trendValue match {
            // All values of a multiple trend share one sample stamped with the first entry's time;
            // entries without a value are left unset in that sample.
            case list@(head :: _) =>
              val timeStamp = head._2._2
              val sample = db.createSample(timeStamp / millisInSecond)
              list.foreach {
                case (nameDs, (Some(d), _)) =>
                  sample.setValue(nameDs, d)
                case (nameDs, (None, time2)) =>
                  logger.debug(s"No value for: '$nameDs' at '$time2' millis")
              }
              sample.update()
            case Nil => logger.warn(s"Trends value are empty for measurement '$trend'")
          }
      }
    }
  }

  def fetch[M <: MeasurementVersion2Base with TrendBase](
                                                          meta: EntityBaseMeta,
                                                          clazz: Class[M],
                                                          subName: Option[String],
                                                          classifier: TrendClassifier,
                                                          duration: Duration,
                                                          endTime: Option[Long] = None): Iterable[RationalTrendData] = {

    fetchWithName(meta, MeasurementsMapperClassHints.hintFor(clazz), subName, classifier, duration, endTime)
  }

  /**
   * The classifier affects only the file name, while the data source read is subName or, if
   * absent, the plain trendName. Any error, including a missing file, is logged and returns an
   * empty result.
   */
  def fetchWithName[M <: MeasurementVersion2Base with TrendBase](
                                                                  meta: EntityBaseMeta,
                                                                  trendName: String,
                                                                  subName: Option[String],
                                                                  classifier: TrendClassifier,
                                                                  duration: Duration,
                                                                  endTime: Option[Long] = None): Iterable[RationalTrendData] = {
    try {

      val classifiedTrendName = getNameWithClassifier(trendName, classifier)

      // The starting rate is the finest one whose maxRequestedPeriod covers the whole duration.
      val rate = findTrendRate(duration.toMillis)
      val rrdPath = getRrdFilePath(meta, classifiedTrendName).toString
      val rrd = getRrdDbFromCache(rrdPath)

      val now = System.currentTimeMillis()
      val end: Long = endTime.getOrElse(now) / millisInSecond
      // The window ends at endTime or now, both converted to seconds, and spans duration seconds
      // back.
      val start: Long = end - duration.toSeconds

      getRrdResults(rrd, start, end, rate, subName, trendName, None)
    }
    catch {
      case NonFatal(ex) =>
        logger.warn(s"Failed to fetch trend for: $meta with subName: $subName and classifier: $classifier", ex)
        Iterable.empty
    }
  }

  // Moves on to the next rate while it yields noticeably more defined values than the previous one
  @tailrec
  private def getRrdResults(rrd: RrdDb,
                            start: Long,
                            end: Long,
                            rate: TrendsRate,
                            subName: Option[String],
                            trendName: String,
                            lastData: Option[Iterable [RationalTrendData.TREND_DATA]]): Iterable [RationalTrendData.TREND_DATA] = {

    // Each call fetches at the given rate, turns NaN values into empty points and then decides
    // whether to try the next coarser rate.
    val resolution = rate.rateInMillis / millisInSecond
    val consolFun = rate.consolidationFunction
    val request = rrd.createFetchRequest(convertDaldatixCFtoRrdCF(consolFun), start, end, resolution)

    val data = request.fetchData
    val name = subName getOrElse trendName
    val trendData = data.getValues(name).zip(data.getTimestamps).
      map {
        case (value, ts) =>
          val timeInMillis = ts * millisInSecond
          if (value.isNaN)
            RationalTrendData(None, timeInMillis)
          else
            RationalTrendData(Some(value), timeInMillis)
      }

    val result = trendData.toIterable
    val nextRate = if (rates.length == rate.index + 1) None else Some(rates(rate.index + 1))
    (lastData, nextRate) match {
      case (None, None) =>
        result
      case(None, Some(rate)) =>
        getRrdResults(rrd, start, end, rate, subName, trendName, Some(result))
      case (Some(l), nextRate) =>
        // Worked example: 50% defined before and 55% now gives (0.55-0.5)/0.5 = 0.1, below 0.2, so
        // the previous result wins; 70% now gives 0.4 and the walk continues. A previous ratio of
        // 0 never stops the walk early.
        val lastResultsRatio: Double = l.count(_.value.isDefined).toDouble / l.size
        val currentResultsRatio = result.count(_.value.isDefined).toDouble/ result.size
        if (lastResultsRatio > 0 && ((currentResultsRatio - lastResultsRatio) / lastResultsRatio) < 0.2)
          l
        else
          nextRate match {
            case None => result
            case Some(rate) => getRrdResults(rrd, start, end, rate, subName, trendName, Some(result))
          }
    }
  }

  /**
   * Resolves root/deviceId/domain[/customerId]/name, inserting the customer level only when
   * customerId is non-empty.
   */
  def getRrdFilePath(key: (EntityBaseMeta, String)): Path = key match {
    case (meta, name) if meta.customerId.nonEmpty =>
      root.resolve(meta.deviceId).resolve(meta.domain).resolve(meta.customerId).resolve(name)
    case (meta, name) =>
      root.resolve(meta.deviceId).resolve(meta.domain).resolve(name)
  }

  /**
   * Lists only plain files directly under device and domain, so customer-level subdirectories are
   * not included; a missing directory gives an empty list.
   */
  def getAvailableRrds(deviceId: String, domainName: String): Seq[String] = {
    val path = root.resolve(deviceId).resolve(domainName)
    if (Files.isDirectory(path))
      FileUtils.listFiles(path).filter(Files.isRegularFile(_)).map(_.getFileName.toString)
    else
      Seq.empty
  }

  /**
   * Opens the file named by the class hint under device and domain through the cache; any failure
   * is logged and yields an empty list.
   */
  def getAvailableDsNames(deviceId: String, domainName: String, clazz: Class[_]): List[String] ={
    val trendName = MeasurementsMapperClassHints.hintFor(clazz.asInstanceOf[Class[_ <: MeasurementVersion2Base]])
    root.resolve(deviceId).resolve(domainName).resolve(trendName).toString
    try {
      val  path = root.resolve(deviceId).resolve(domainName).resolve(trendName).toString
      val db = getRrdDbFromCache(path.toString)
      db.getDsNames.toList
    } catch {
      case NonFatal(ex) =>
        logger.error(s"failed to fetch db name for device-id:'$deviceId', domain:'$domainName'", ex)
        List.empty
    }
  }

  /**
   * Returns the domain directory names under the device directory; I/O errors such as a missing
   * device directory propagate, and the stream is closed in every case.
   */
  def getDomains(deviceId: String): util.List[String] = {
    val stream = Files.newDirectoryStream(root.resolve(deviceId))
    try {
      stream.asScala.
        filter(Files.isDirectory(_)).map(_.getFileName.toString).toList.asJava
    } finally {
      stream.close()
    }
  }

  /**
   * New files start one second before the trend time unless startTime is given, use a 60-second
   * base step, one data source per value and one archive per configured rate. Errors are logged
   * and rethrown.
   */
  private def createRrdDb(rrdFilePath: Path, trend: MeasurementVersion2Base with TrendBase, classifier: TrendClassifier, startTime: Option[Long] = None) = {
    try {
      logger.debug(s"Creating '$rrdFilePath' as an Rrd4j file")
      if (!Files.exists(rrdFilePath.getParent))
        Files.createDirectories(rrdFilePath.getParent)

      val rrdDef = new RrdDef(rrdFilePath.toString, startTime.getOrElse(trend.iTime - millisInSecond) / millisInSecond, DefaultStepInSeconds)
      getDsDefs(classifier, trend).foreach {
        rrdDef.addDatasource
      }
      getArchives(trend).foreach {
        rrdDef.addArchive
      }
      new RrdDb(rrdDef)
    }
    catch {
      case ex: Exception => logger.warn(s"Error creating '$rrdFilePath' as an Rrd4j file", ex)
        throw ex
    }
  }

  /**
   * An existing file is opened and its data source limits and type are aligned with the trend;
   * otherwise a new file is created.
   */
  def computeRrdDb(rrdFilePath: Path, trend: MeasurementVersion2Base with TrendBase, classifier: TrendClassifier, startTime: Option[Long]) = {
    try {
      logger.trace(s"Get '$rrdFilePath' as an Rrd4j file")
      if (Files.exists(rrdFilePath)) {
        val db = new RrdDb(rrdFilePath.toString)
        updateDataSourceSettings(db, trend)
        db
      }
      else {
        createRrdDb(rrdFilePath, trend, classifier, startTime)
      }
    } catch {
      case ex: Exception =>
        logger.warn(s"Error opening '$rrdFilePath' as an Rrd4j file", ex)
        throw ex
    }

  }

  /**
   * Adds only the data sources the trend has and the file lacks. The file must be closed before
   * the toolkit rewrites it, then it is reopened and the cache entry replaced, so callers must use
   * the returned database.
   */
  private def updateDataSet(rrdFilePath: Path, trend: MeasurementVersion2Base with TrendBase, classifier: TrendClassifier, startTime: Option[Long], current: RrdDb) = {
    try {
      logger.debug(s"Updating '${current.getPath}' as an Rrd4j file")
      val currentDsNames = current.getDsNames.toSet
      val defs = getDsDefs(classifier, trend)
      val newDsNames = defs.map(_.getDsName).toSet
      val newDiffDsNames = newDsNames diff currentDsNames
      if (newDiffDsNames.nonEmpty) {
        val diffDs = defs.filter(ds => newDiffDsNames.contains(ds.getDsName))
        val rrdPath = current.getPath
        current.close()
        RrdToolkit.addDatasources(rrdPath, diffDs.asJava, false)
        val rrdDb = new RrdDb(rrdPath)
        pathToDb.update(rrdPath, rrdDb)
        rrdDb
      }
      else
        current
    } catch {
      case ex: Exception =>
        logger.warn(s"Error Updating '$rrdFilePath' as an Rrd4j file", ex)
        // Drops the cache entry on failure and closes it if still open, because current may
        // already be closed at this point.
        pathToDb.remove(rrdFilePath.toString).filterNot(_.isClosed).foreach(db => Try(db.close()))
        throw ex
    }

  }

  /**
   * The same limits and type from the trend are applied to every data source, and the false
   * argument leaves values already in the archives unfiltered.
   */
  private def updateDataSourceSettings(db: RrdDb, trend: MeasurementVersion2Base with TrendBase): Unit ={
    val dsNames = db.getDsNames
    dsNames.foreach(dsName => {
      val dataSource = db.getDatasource(dsName)
      val dsType = convertDaldatixDsTypeToRrdOne(trend.dataSourceType)
      if (trend.minValue != dataSource.getMinValue) {
        dataSource.setMinValue(trend.minValue, false)
      }
      if(trend.maxValue != dataSource.getMaxValue){
        dataSource.setMaxValue(trend.maxValue, false)
      }
      val currentType = dataSource.getType
      if (dsType != currentType) {
        dataSource.setDsType(dsType)
      }
    })
  }

  /**
   * Writes the heartbeat only on data sources whose value differs, and returns the same database.
   */
  private def updateHeartbeat(rrdFilePath: Path, current: RrdDb, newHeartbeat: Long) = {
    try{
      logger.debug(s"Updating heartbeat for Rrd4j file '$rrdFilePath'")
      current.getDsNames.foreach(dsName => {
        val ds = current.getDatasource(dsName)
        if (ds.getHeartbeat != newHeartbeat) {
          ds.setHeartbeat(newHeartbeat)
        }
      })
      current
    }
    catch {
      case ex: Exception =>
        logger.warn(s"Error Updating '$rrdFilePath' as an Rrd4j file", ex)
        throw ex
    }

  }

  /**
   * When limiting is on and the cache is full, drops and closes whichever entry the map iterates
   * first, which is not necessarily the oldest.
   */
  private def restrictPathToDbItems(): Unit ={
    if(this.limitRrdMap && pathToDb.size >= maxPathToDbItems)
    {
      val removedItemKey:String = pathToDb.keys.head
      val removedRrdDb = pathToDb.remove(removedItemKey).get
      if (!removedRrdDb.isClosed) {
        removedRrdDb.close()
      }
    }
  }

  /**
   * Eviction runs before the lookup, even when the path is already cached; the file is opened or
   * created only when the path is missing.
   */
  private def getOrCreateRrdDbFromCache(
                                         trend: MeasurementVersion2Base with TrendBase,
                                         meta: EntityBaseMeta,
                                         name: TrendName,
                                         classifier: TrendClassifier,
                                         startTime: Option[Long] = None): Try[RrdDb] = {
    Try{
      val classifiedName = getNameWithClassifier(name, classifier)
      val rrdFilePath = getRrdFilePath(meta, classifiedName)

      this.restrictPathToDbItems()

      val rrdDb = pathToDb.getOrElseUpdate(rrdFilePath.toString, computeRrdDb(rrdFilePath, trend, classifier,startTime))
      // the heartbeat is kept at one hour
      updateHeartbeat(rrdFilePath, rrdDb, TimeSpan.fromHours(1).getTotalSeconds.toInt)
      updateDataSet(rrdFilePath, trend, classifier, startTime, rrdDb)
    }
  }

  /**
   * Evicts only for a new path; the database is opened from an existing file and never created
   * here.
   */
  private def getRrdDbFromCache(rrdFilePath: String): RrdDb = {
    if (!pathToDb.contains(rrdFilePath)) this.restrictPathToDbItems()
    pathToDb.getOrElseUpdate(rrdFilePath.toString, new RrdDb(rrdFilePath))
  }

  /**
   * A multiple trend gives one data source per entry name, all sharing the trend's type, heartbeat
   * and limits; an empty multiple trend throws.
   */
  private def getDsDefs(classifier: TrendClassifier, trend: MeasurementVersion2Base with TrendBase): Iterable[DsDef] = {
    trend match {
      case v: Trend if v.trendValue._1 != None =>
        Iterable(new DsDef(
          MeasurementsMapperClassHints.hintFor(trend),
          convertDaldatixDsTypeToRrdOne(trend.dataSourceType),
          trend.trendHeartbeatSeconds,
          trend.minValue,
          trend.maxValue))
      case v: MultipleTrends =>
        v.trendValue match {
          case list@(_ :: _) =>
            list.map { case (name, _) =>
              new DsDef(
                name,
                convertDaldatixDsTypeToRrdOne(trend.dataSourceType),
                trend.trendHeartbeatSeconds,
                trend.minValue,
                trend.maxValue)
            }
          case Nil => throw new RuntimeException(s"Trends value are empty for measurement '$trend'")
        }
    }
  }

  /**
   * Relies on archive positions matching rate indexes, which holds because getArchives adds
   * archives in rate order.
   */
  private def assumeConsolidationFunction(rrd: RrdDb, duration: Duration): ConsolFun = {
    val index = findTrendRate(duration.toMillis).index
    val arc = rrd.getArchive(index)
    arc.getConsolFun
  }

  private def getStepMillis(rrd: RrdDb, duration: Duration): Long = {
    findTrendRate(duration.toMillis).rateInMillis
  }

  /**
   * Steps per row are the rate over the 60-second base step, e.g. a 5-minute rate of 300000 ms
   * gives 5; the 0.5 lets a row be filled when at least half of its steps are known.
   */
  private def getArchives(trend: MeasurementVersion2Base with TrendBase): Iterable[ArcDef] = rates.map {
    rate => new ArcDef(
      convertDaldatixCFtoRrdCF(rate.consolidationFunction),
      0.5,
      (rate.rateInMillis / ConvertToStep).toInt,
      rate.maxElements)
  }

  /**
   * Example: with maxRequestedPeriod values of 1, 7 and 30 days, a 3-day request gets the second
   * rate and a 90-day request falls back to the last, coarsest one.
   */
  private def findTrendRate(durationInMillis: Long): TrendsRate = {
    val filtered = rates.filter(r => r.maxRequestedPeriod >= durationInMillis)
    if(filtered.isEmpty)
      rates.last
    else
      filtered.head
  }
}

object RrdFs {
  val millisInSecond: Int = 1000
  val ConvertToStep = 60 * millisInSecond
  val DefaultStepInSeconds = 60L

  /**
   * Sorting by rate and re-indexing afterwards makes index equal to position, which the fetch walk
   * and archive lookups depend on.
   */
  def apply(root: Path, config: TypesafeConfiguration, advancedRrd: Boolean): RrdFs = {
    val trendsConfig = config.getConfig("trends")

    val softLimit = config.getOptional[String]("ulimit.soft").getOrElse("Unknown")
    val hardLimit = config.getOptional[String]("ulimit.hard").getOrElse("Unknown")
    val limitRrdMap = trendsConfig.getBoolean ("limit-rrd-map")
    val trendsRates = getTrendsRates(trendsConfig, advancedRrd)
      .sortWith((left,right) => left.rateInMillis < right.rateInMillis)
      .zipWithIndex.map { case (rate, index) => rate.copy(index = index) }
    new RrdFs(root, trendsRates, softLimit, hardLimit, limitRrdMap)
  }

  private def getTrendsRates(trendsConfig: TypesafeConfiguration, bucketname: String) = {
    trendsConfig.getConfigSeq(bucketname).zipWithIndex.map {
      case (element, index) => getTrendsRate(element, index)
    }
  }

  /**
   * One archive resolution: rows kept, row width in milliseconds, position in the sorted list,
   * longest window it should serve, and its consolidation function.
   */
  case class TrendsRate(
                         maxElements: Int,
                         rateInMillis: Long,
                         index: Int,
                         maxRequestedPeriod: Long,
                         consolidationFunction: TrendConsolidateFunction)

  private def getTrendsRate(trendConfig: TypesafeConfiguration, index: Int) = {
    val maxElements = trendConfig.getInt("maxElements")
    val rateInMillis = trendConfig.getDuration("rate").toMillis
    val maxRequestedPeriod = trendConfig.getDuration("maxRequestedDuration").toMillis
    // Only a one-minute rate keeps the last value; every coarser rate averages.
    val consolidateFunction = if (rateInMillis.equals(60000L)) LastCF else AverageCF
    TrendsRate(maxElements, rateInMillis, index, maxRequestedPeriod, consolidateFunction)
  }

  /**
   * Chooses the advanced or simple bucket list; the index given per element follows config order
   * and is replaced after sorting in apply.
   */
  private def getTrendsRates(trendsConfig: TypesafeConfiguration, advancedRrd: Boolean): Seq[TrendsRate] = {
    val bucketName = if (advancedRrd) "advanced-buckets" else "simple-buckets"
    getTrendsRates(trendsConfig, bucketName)
  }

}
