/*
 * Answers metric queries and tag lookups across four stores: an in-memory double store, a runtime
 * store, an RDFS store and an optional cloud store. Public methods wrap each request in
 * ServiceResponse.futureRecoverWithMessage. Query input arrives as RSQL text, MetricTags or a tag
 * map. It is parsed into an RsqlCondition, converted to a TagsStoreCondition, and has the trimmed
 * RDFS prefix stripped from its keys. The isRDFS flag picks the backend: non-RDFS reads merge both
 * in-memory stores and are limited to the in-memory capacity window, while RDFS reads try the
 * cloud store when enabled and fall back to the RDFS store. Store calls run inside Futures on the
 * global execution context.
 */
package com.daldatix.server.metrics

import java.util.concurrent.TimeUnit

import com.daldatix.server.api.rsql._
import com.daldatix.server.common.data.conditions.{And, Equals, Or, _}
import com.daldatix.server.common.data.MetricTags
import com.daldatix.timeseriesstore.MemoryRunTimeMetricStoreService
import com.daldatix.timeseriesstore.db._
import com.daldatix.utils.common.DaldatixService
import com.daldatix.utils.common.rest.{IllegalArgument, ServiceException, ServiceResponse, Success}
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, ExecutionContextExecutor, Future}

class MetricsService(inMemTsdb: TimeSeriesMetricStore[Double],
                     realTimedb: MemoryRunTimeMetricStoreService,
                     rdfsTsdb: RdfsTimeSeriesMetricStoreService,
                     cloudMetricStoreService: CloudMetricsStoreService) extends DaldatixService with StrictLogging{

  val DEVICE_ID = "device-id"
  val DOMAIN_ID = "domain-id"
  val IM_NAME = "im.name"
  val DOMAINS_KEY = "domains"
  /**
   * Every Future block and map in this class runs here, and findAvailableKeys and findKeyValues
   * receive it implicitly.
   */
  implicit val ec: ExecutionContextExecutor = scala.concurrent.ExecutionContext.global

  /**
   * Length in milliseconds of the window that inMemTsdb keeps; non-RDFS queries spanning more than
   * this are rejected by historyLengthLimitCheck.
   */
  val MEM_MAX_HISTORY_LENGTH = inMemTsdb.capacity.toMilliseconds
  /**
   * Used only in the rejection message; toHours truncates, so a 90 minute capacity is reported as
   * 1 hour.
   */
  val MEM_MAX_HOURS = FiniteDuration(MEM_MAX_HISTORY_LENGTH, TimeUnit.MILLISECONDS).toHours

  def getMetrics(query: String, start: Long, end: Long, isRDFS: Boolean, limit: Int): Future[ServiceResponse[Seq[BaseDataPoints]]] = {
    ServiceResponse.futureRecoverWithMessage(s"Failed to get metrics for query $query") {
      getMetrics(start, end, isRDFS, limit, RsqlParser(query))
    }
  }

  def getMetrics(tsQueryData: MetricTags, start: Long, end: Long, isRDFS: Boolean, limit: Int): Future[ServiceResponse[Seq[BaseDataPoints]]] = {
    ServiceResponse.futureRecoverWithMessage(s"Failed to get metrics for query $tsQueryData") {
      getMetrics(start, end, isRDFS, limit, RsqlParser(tsQueryData))
    }
  }

  /**
   * Always reads from the RDFS store, with no history length check and no cloud store attempt; the
   * three arguments become an equality-only condition that is cleaned before the lookup.
   */
  def getTrends(deviceId: String, domain: String, metricName: String, start: Long, end: Long): Future[ServiceResponse[Seq[MetricDataPoints]]] = {
    ServiceResponse.futureRecoverWithMessage(s"Failed to get metrics for $deviceId $domain $metricName") {
      RsqlParser(Map(DEVICE_ID -> deviceId, DOMAIN_ID -> domain, IM_NAME -> metricName)) match {
        case Some(x) => {
          val query = cleanQuery(tagQueryFromCondition(x))
          Future {
            rdfsTsdb.findTrends(query, start, end, Set(), true)
          }.map(metrics => Success(metrics))
        }
        // A tag map that does not parse gives a failed Future, not an IllegalArgument response.
        case None => Future.failed(new IllegalArgumentException("Could not parse query to RsqlCondition"))
      }
    }
  }

  def getAvailablekeys(keyPrefix: String, filterKeys: Map[String, String], limit: Int, isRDFS: Boolean): Future[ServiceResponse[List[String]]] = {
    ServiceResponse.futureRecoverWithMessage(s"Failed to get available keys for prefix $keyPrefix") {
      findAvailableKeys(keyPrefix, filterKeys, limit, isRDFS).map(availableKeys => Success(availableKeys))
    }
  }

  def getKeyValues(keyPrefix: String, filterValues: Map[String, String], limit: Int, isRDFS: Boolean): Future[ServiceResponse[List[String]]] = {
    ServiceResponse.futureRecoverWithMessage(s"Failed to get key values for prefix $keyPrefix") {
      findKeyValues(keyPrefix, filterValues, limit, isRDFS).map(values => Success(values))
    }
  }

  def getDomainsOfDevice(deviceId: String): Future[ServiceResponse[List[String]]] = {
    ServiceResponse.futureRecoverWithMessage(s"Failed to get domains for device $deviceId") {
      Future {
        rdfsTsdb.getDomainsOfDeviceId(deviceId)
      }.map(domains => Success(domains))
    }
  }

  def getMetricNamesForDeviceAndDomain(deviceId: String, domainId: String): Future[ServiceResponse[List[String]]] = {
    ServiceResponse.futureRecoverWithMessage(s"Failed to get metric names for device $deviceId and domain $domainId") {
      Future {
        rdfsTsdb.getAvailableImNames(deviceId, domainId)
      }.map(metricNames => Success(metricNames))
    }
  }

  /**
   * If the range is too long, this returns a successful Future holding the IllegalArgument
   * response and queries no store; only otherwise is the parse result examined.
   */
  private def getMetrics(start: Long, end: Long, isRDFS: Boolean = false, limit: Int, parser: Option[RsqlCondition]): Future[ServiceResponse[Seq[BaseDataPoints]]] = {
    historyLengthLimitCheck(start, end, isRDFS).map(Future.successful).getOrElse(parser match {
      case Some(x) => getQueryResult(tagQueryFromCondition(x), start, end, limit, isRDFS).map(metrics => Success(metrics))
      case None => Future.failed(new IllegalArgumentException("Could not parse query to RsqlCondition"))
    })
  }

  // Removes the trimmed RDFS prefix from the key
  private def cleanEquals(eq: Equals): Equals = {
    if (eq.key.contains(rdfsTsdb.PREFIX_TRIMMED)) {
      val newKey = eq.key.replace(rdfsTsdb.PREFIX_TRIMMED, "")
      Equals(newKey, eq.value)
    }
    else
      eq
  }

  /**
   * Rebuilds Or and And nodes recursively so every nested Equals is cleaned; any other condition
   * type, such as True, is returned as is.
   */
  private def cleanQuery(conditions: TagsStoreCondition): TagsStoreCondition = {

    if (conditions.isInstanceOf[Equals]) {
      cleanEquals(conditions.asInstanceOf[Equals])
    } else if (conditions.isInstanceOf[Or]) {
      val or = conditions.asInstanceOf[Or]
      Or(or.conditions.map(cleanQuery))
    } else if (conditions.isInstanceOf[And]) {
      val and = conditions.asInstanceOf[And]
      And(and.conditions.map(cleanQuery))
    } else
      conditions
  }

  // RDFS queries go to the cloud store when it is enabled, else to the RRD; the rest to the in-memory stores
  private def getQueryResult(query: TagsStoreCondition, start: Long, end: Long, limit: Int, useRdfs: Boolean): Future[Seq[BaseDataPoints]] = {
    val cleanedQuery = cleanQuery(query)
    (useRdfs, cloudMetricStoreService.enabled) match {
      case (true, true) => findFromCloudMetricStore(start, end, limit, cleanedQuery)
      case (true, false) => findFromRrd(start, end, limit, cleanedQuery)
      case (_, _) => {
        Future {
          // The limit is applied after concatenation, so double results come first: with limit 10,
          // 8 double and 5 complex results give all 8 doubles plus 2 complex ones.
          val doubleMetric = inMemTsdb.find(cleanedQuery, start, end, Set())
          val complexMetric = realTimedb.find(cleanedQuery, start, end, Set())
          (doubleMetric ++ complexMetric).take(limit)
        }
      }
    }
  }

  private def findFromCloudMetricStore(start: Long, end: Long, limit: Int, cleanedQuery: TagsStoreCondition) = {
    // The e@_ pattern matches every Throwable, so any cloud failure is logged and answered from
    // the RDFS store with the same query and limit.
    cloudMetricStoreService.find(cleanedQuery, start, end, Set(), limit).recoverWith {
      case e@_ => {
        logger.warn("error while getting results from data lake, fetching local results from the RRD, reason: {}", e)
        findFromRrd(start, end, limit, cleanedQuery)
      }
    }
  }

  private def findFromRrd(start: Long, end: Long, limit: Int, cleanedQuery: TagsStoreCondition) = {
    Future {
      rdfsTsdb.find(cleanedQuery, start, end, Set()).take(limit)
    }
  }

  /**
   * The RDFS branch ignores keyPrefix and limit; it returns one key, the label prefix joined with
   * the im.name filter, or an empty list when that filter is absent.
   */
  private def findAvailableKeys(keyPrefix: String, filterTags: Map[String, String], limit: Int, useRdfs: Boolean = false)(implicit ec: ExecutionContext): Future[List[String]] = {
    Future {
      if (useRdfs) {
        filterTags.get(IM_NAME) match {
          case Some(x) => List(s"${rdfsTsdb.PREFIX_LABEL}${x}")
          case None => List.empty
        }
      } else {
        val fetchFunction = buildFetchCondition(filterTags)
        // Candidate keys are all store keys that start with the prefix, minus keys already used as
        // filters.
        val possibleDoubleKeys = inMemTsdb.getKeys.diff(filterTags.keySet).filter(_.startsWith(keyPrefix))
        // Only the key names of the returned tag maps are kept; the merged list is deduplicated,
        // sorted, and then cut to the limit.
        val doubleTags: List[String] = inMemTsdb.fetchTagsDistinctValues(Set.empty, fetchFunction, possibleDoubleKeys).flatMap(m => m.keySet).toList

        val possibleComplexKeys = realTimedb.getKeys.diff(filterTags.keySet).filter(_.startsWith(keyPrefix))
        val complexTags: List[String] = realTimedb.fetchTagsDistinctValues(Set.empty, fetchFunction, possibleComplexKeys).flatMap(m => m.keySet).toList

        (doubleTags ++ complexTags).distinct.sorted.take(limit)
      }
    }
  }

  /**
   * In RDFS mode, device-id is always required. A key containing the label prefix also needs
   * domain-id and im.name. The key "domains" returns every domain without applying the limit. Any
   * other key lists metric names and needs domain-id.
   */
  private def findKeyValues(key: String, filterTags: Map[String, String], limit: Int, useRdfs: Boolean = false)(implicit ec: ExecutionContext): Future[List[String]] = {
    Future {
      if (useRdfs) {
        // getRequiredFilter throws inside the Future, so a missing filter fails the returned
        // Future.
        var deviceId = getRequiredFilter(DEVICE_ID, filterTags)
        if (key.contains(rdfsTsdb.PREFIX_LABEL)) {
          var imName = getRequiredFilter(IM_NAME, filterTags)
          var domainId = getRequiredFilter(DOMAIN_ID, filterTags)
          rdfsTsdb.getTagsValuesByDeviceId(deviceId, domainId, imName).take(limit)
        } else {
          if (key.equals(DOMAINS_KEY)) {
            rdfsTsdb.getDomainsOfDeviceId(deviceId)
          } else {
            val domainId = getRequiredFilter(DOMAIN_ID, filterTags)
            rdfsTsdb.getAvailableImNames(deviceId, domainId).take(limit)
          }
        }
      } else {
        val fetchCondition = buildFetchCondition(filterTags)

        // Distinct values of the single requested key from each in-memory store, filtered by all
        // given tags, then merged, deduplicated and sorted before the limit.
        val doubleTags = inMemTsdb.fetchTagsDistinctValues(Set(key), fetchCondition, Set.empty).map(m => {
          m(key)
        }).toList

        val complexTags = realTimedb.fetchTagsDistinctValues(Set(key), fetchCondition, Set.empty).map(m => {
          m(key)
        }).toList

        (doubleTags ++ complexTags).distinct.sorted.take(limit)
      }
    }
  }

  /**
   * Example: a 24 hour capacity is 86,400,000 ms, so a non-RDFS request with start 0 and end
   * 90,000,000 is rejected; RDFS requests are never checked.
   */
  private def historyLengthLimitCheck(start: Long, end: Long, isRdfs: Boolean): Option[IllegalArgument] =
    if (!isRdfs && end - start > MEM_MAX_HISTORY_LENGTH) Some(IllegalArgument("Requested history is too long, Max length is " + MEM_MAX_HOURS + " hours.")) else None

  /**
   * A value that is missing, empty or only whitespace counts as absent; a valid value is returned
   * untrimmed.
   */
  private def getRequiredFilter(filter: String, filterTags: Map[String, String]): String = {
    filterTags.get(filter) match {
      case Some(x) if !x.trim.isEmpty => x
      case _ => throw new ServiceException(s"filter key $filter is required")
    }
  }

  /**
   * Each filter pair becomes an Equals and the pairs are joined with And before
   * withoutRedundancies is applied; an empty map yields an And with no terms.
   */
  private def buildFetchCondition(filterTags: Map[String, String]): TagsStoreCondition = And(
    filterTags.map {
      case (k, v) => Equals(k, v)
    }.toSeq, true).withoutRedundancies

  /**
   * Only == comparisons restrict the query; every other operator becomes True. For example,
   * "a==1;b=gt=2" becomes And(Equals(a,1), True).
   */
  private def tagQueryFromCondition[T](rsql: RsqlCondition): TagsStoreCondition = {
    rsql match {
      case ComparisonExpression(selector, operator, arguments) => operator match {
        case EqSymbol => Equals(selector.value, argToCompareValue(arguments))
        case _ => True
      }
      case AndExpression(expressions) => And(expressions.map(tagQueryFromCondition))
      case OrExpression(expressions) => Or(expressions.map(tagQueryFromCondition))
    }
  }

  /**
   * Booleans become "true" or "false" and quoted or escaped constants pass through as is; any
   * other value symbol throws.
   */
  private def argToCompareValue(arg: RsqlValueSymbol): String = arg match {
    case ConstExpression(value) => value
    case BooleanExpression(value) => value.toString
    case EscConstExpression(value) => value
    case _ => throw new IllegalArgumentException(s"Unexpected RSQL value $arg")
  }
}
