/*
 * Fetches metric trends from the cloud trend store and returns them as data points. Device id,
 * metric name and domain are pulled from a tag condition by the query parser. The domain is
 * swapped for its numeric key through metricsTagsDao, and the same DAO later maps keys in the
 * results back to their values. The remote call and the result mapping run as Futures on the
 * global execution context.
 */
package com.daldatix.server.metrics

import com.daldatix.apidata.metrics.GlobalTags.MetricNameTag
import com.daldatix.apidata.trends.TrendDTO
import com.daldatix.server.common.data.conditions.TagsStoreCondition
import com.daldatix.server.metrics.RdfsQueryParser.DEVICE_ID
import com.daldatix.server.metrics.RdfsQueryParser.DOMAIN_ID
import com.daldatix.timeseriesstore.db.DataPoints
import com.daldatix.utils.common.api.cloud.gateway.{ CloudTrendStoreApi, TrendsQuery }
import com.daldatix.utils.common.cloud.CloudConfigManager
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.Future

class CloudMetricsStoreService(cloudConfigManager: CloudConfigManager,
                               customerId: String,
                               queryParser: RdfsQueryParser,
                               trendsRestClient: CloudTrendStoreApi,
                               metricsTagsDao: MetricsTagsDao)
    extends StrictLogging {

  import scala.concurrent.ExecutionContext.Implicits.global

  def enabled(): Boolean = cloudConfigManager.isCloudMetricStoreEnabled

  /**
   * "OS" maps to None, so the query carries no domain filter. Any other value, say "vs1", is kept
   * and later replaced by its stored key.
   */
  def getDomainName(domain: String) = domain match {
    case "OS" => None
    case any  => Some(any)
  }

  def find(query: TagsStoreCondition, start: Long, end: Long, tagKeys: Set[String], limit: Int): Future[Seq[DataPoints[Double]]] = {
    val deviceId = queryParser.getValueFromQuery(query, DEVICE_ID)
    //vsName == domain.id
    val imName = CloudMetricsStoreTrendsConverter.toImName(queryParser.getValueFromQuery(query, MetricNameTag))
    // The domain is sent as its numeric key. A domain with no stored key has no stored trends, so
    // no results are returned for it.
    val domainName = getDomainName(queryParser.getValueFromQuery(query, DOMAIN_ID))
    val domain = domainName.flatMap(encrypt(_))
    // Returns early without calling the trend store when a named domain has no key.
    if (domainName.isDefined && domain.isEmpty) return Future.successful(Seq.empty)

    val trends = trendsRestClient.getTrends(TrendsQuery(customerId, deviceId, imName, domain, start, end, limit))

    // The inner `trends` is the fetched sequence, shadowing the Future. Each trend is decoded and
    // then converted on its own.
    trends.map(trends => {
      logger.debug(s"got ${trends.size} results from the data lake : $trends")

      trends.map(toDecryptedTrend(_))
        .map(CloudMetricsStoreTrendsConverter.TrendToDataPointConverter(_).toDataPoints)
    })

  }

  private def encrypt(param: String): Option[Long] = {
    metricsTagsDao.getKeyByValue(param)
  }

  /**
   * Parses the given string as a Long key and looks up its stored value. None in, or no stored
   * value, gives None.
   */
  private def decrypt(param: Option[String]): Option[String] = param.flatMap(key => metricsTagsDao.getValueByKey(key.toLong))

  private def toDecryptedTrend(trend: TrendDTO): DecryptedTrend = {
    // Every tag value is treated as a key; when the lookup gives None, the original value is kept.
    // vsName and identifier get no such fallback.
    val tags = trend.tags.map(_.map { case (tagKey, tagValue) => (tagKey, decrypt(Some(tagValue)).getOrElse(tagValue)) })
    DecryptedTrend(
      trend.deviceId,
      trend.customerId,
      decrypt(trend.vsName),
      decrypt(trend.identifier),
      trend.metricName,
      trend.points,
      tags.getOrElse(Map.empty))
  }
}
