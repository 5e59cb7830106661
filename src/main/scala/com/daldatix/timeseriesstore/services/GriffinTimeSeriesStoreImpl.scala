/*
 * Stores and reads Double metric points through a remote HTTP service, as a
 * PersistentTimeSeriesMetricStore. Each public operation builds a request from a URI in
 * serviceConf, sends it over the shared connection flow through apiRequest, and hands the response
 * to executeRequest, which unmarshals a 200 body or fails the future with DataException. Tag
 * conditions are rendered by condToString into the query text that goes in request parameters.
 * Read results keep only series that carry every requested tag key and at least one point.
 */
package com.daldatix.timeseriesstore.services

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.client.RequestBuilding._
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport._
import akka.http.scaladsl.model._
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.stream.Materializer
import akka.stream.scaladsl.{Flow, Sink, Source}
import com.daldatix.apidata.time.TimeSpan
import com.daldatix.server.common.data.DataException
import com.daldatix.server.common.data.conditions._
import com.daldatix.timeseriesstore.db.{DataPoints, PersistentTimeSeriesMetricStore}
import com.daldatix.timeseriesstore.services.GriffinProtocol._
import org.slf4j.LoggerFactory
import spray.json.DefaultJsonProtocol

import scala.collection.immutable
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class GriffinTimeSeriesStoreImpl(serviceConf: TSServiceUriConfig)
                                (implicit ec: ExecutionContext,
                                          actorSystem: ActorSystem,
                                          materializer: Materializer) extends PersistentTimeSeriesMetricStore[Double] with DefaultJsonProtocol {
  /**
   * Lazy, so the connection to serviceConf.host and port is set up on the first request.
   */
  lazy val apiConnectionFlow: Flow[HttpRequest, HttpResponse, Any] = Http().outgoingConnection(serviceConf.host, serviceConf.port)

  def apiRequest(request: HttpRequest): Future[HttpResponse] =
    // Each call runs a new one-element stream and completes with the first response.
    Source.single(request).via(apiConnectionFlow).runWith(Sink.head)

  /**
   * Example: And(Seq(Equals("host","a"), Not(Equals("dc","b")))) gives "host==a and dc!=b". Nested
   * And and Or are joined without parentheses. An unsupported condition throws here, before any
   * future exists, so callers such as findAsync throw rather than return a failed future.
   */
  private def condToString(cond: TagsStoreCondition): String = {
    cond match {
      case Equals(key, value) => s"$key==$value"
      // Must come before the general Not case so a negated equality becomes "!=" rather than
      // "!key==value".
      case Not(Equals(key, value)) => s"$key!=$value"
      case Not(condition) => s"!${condToString(condition)}"
      case And(conditions) => conditions map condToString mkString " and "
      case Or(conditions) => conditions map condToString mkString " or "
      case True => "true"
      case False => "false"
      case _ =>
        val err = s"query with condition:$cond is not supported in griffin"
        logger.error(err)
        throw new UnsupportedOperationException(err)
    }
  }

  private def executeRequest[A](request: HttpRequest)(implicit u: akka.http.scaladsl.unmarshalling.Unmarshaller[akka.http.scaladsl.model.ResponseEntity, A]): Future[A] = {
    apiRequest(request).flatMap { response =>
      val code = response.status
      // Only status 200 counts as success; any other code, including other 2xx codes, takes the
      // error branch.
      if (code == StatusCodes.OK) {
        // fall back to plain text when the entity can't be read as JSON
        Unmarshal(response.entity.withContentType(ContentTypes.`application/json`)).to[A].recoverWith { case _ =>
          Unmarshal(response.entity.withContentType(ContentTypes.`text/plain(UTF-8)`)).to[A]
        }
      }
      else {
        // The error body is read as text so its content can go into the log and the DataException
        // message.
        Unmarshal(response.entity.withContentType(ContentTypes.`application/json`)).to[String].flatMap { entity =>
          val err = s"Request failed with status code $code and entity $entity"
          logger.error(err)
          Future.failed(new DataException(err))
        }
      }
    }
  }

  lazy val logger = LoggerFactory.getLogger(getClass.getName)

  override val defaultTimeout = 25.seconds

  override def insertAsync(tags: Map[String, String], timestamp: Long, value: Double): Future[Unit] = {
    val metric = GMetric(None, timestamp, value, tags)
    val request = Put[GMetric](serviceConf.insertUri, metric)
    // The body is read as a String only to complete the request and is then discarded.
    executeRequest[String](request) map { _ => Unit }
  }

  override def insertJsonAsync(tags: Map[String, String], timestamp: Long, value: spray.json.JsValue): Future[Unit] = {
    val metric = JMetric(None, timestamp, value, tags)
    val request = Put[JMetric](serviceConf.fetchSnapshotUri, metric)
    executeRequest[String](request) map { _ => Unit }
  }

  override def findAsync(condition: TagsStoreCondition, from: Long, until: Long, tagKeys: Set[String]): Future[immutable.Seq[DataPoints[Double]]] = {
    // Example: Equals("host","a") with from 100 and until 200 gives query=host==a, start=100 and
    // end=200.
    val uri = Uri(serviceConf.fetchUri).withQuery(Uri.Query(Map(
      "query" -> condToString(condition), "start" -> from.toString, "end" -> until.toString)))
    executeRequest[immutable.Seq[GriffinResponse]](Get(uri))(sprayJsonUnmarshaller(griffinResponseListReader)).map(_.collect {
      // An empty tagKeys passes every series. Only values are kept, plus the first point's epoc as
      // the start.
      case response if tagKeys.subsetOf(response.tags.keySet) && response.dataPoints.nonEmpty =>
        // Series with no data points in the range are dropped as well.
        // The start time is the first point's epoc.
        DataPoints(response.tags, response.dataPoints.map(_.value), response.dataPoints.head.epoc)
    })
  }

  override def findLastAsync(condition: TagsStoreCondition, tagKeys: Set[String]): Future[immutable.Seq[DataPoints[Double]]] = {
    val uri = Uri(serviceConf.lastUri).withQuery(Uri.Query(Map("query" -> condToString(condition))))
    // Same filtering as findAsync, but with no time range in the query.
    executeRequest[immutable.Seq[GriffinResponse]](Get(uri))(sprayJsonUnmarshaller(griffinResponseListReader)).map(_.collect {
      case response if tagKeys.subsetOf(response.tags.keySet) && response.dataPoints.nonEmpty =>
        DataPoints(response.tags, response.dataPoints.map(_.value), response.dataPoints.head.epoc)
    })
  }

  override def fetchTagsDistinctValuesAsync(tagKeys: Set[String], condition: TagsStoreCondition, optionalKeys: Set[String]): Future[Set[Map[String, String]]] = {
    // Key sets are joined with commas, so an empty set sends an empty parameter.
    val uri = Uri(serviceConf.tagsUri).withQuery(Uri.Query(Map("keys" -> tagKeys.mkString(","), "conditions" -> condToString(condition), "optional" -> optionalKeys.mkString(","))))
    executeRequest[Set[Map[String, String]]](Get(uri))
      .mapTo[Set[Map[String, String]]]
  }

  override def getKeysAsync: Future[Set[String]] = {
    // With no tag parameter the suggest URI is read as a set of tag keys.
    executeRequest[Set[String]](
      Get(serviceConf.suggestUri))
  }

  override def getValuesAsync(key: String): Future[Set[String]] = {
    // The same suggest URI with a tag parameter returns the values for that key.
    executeRequest[Set[String]](Get(Uri(serviceConf.suggestUri).withQuery(Uri.Query(Map("tag" -> key)))))
  }

  override def capacity: TimeSpan = TimeSpan.INFINITE
}
