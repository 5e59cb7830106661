package com.daldatix.utils.common.http.client

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpRequest, HttpResponse, StatusCode}
import akka.http.scaladsl.unmarshalling.{FromEntityUnmarshaller, Unmarshal}
import akka.stream.scaladsl.{Sink, Source}
import akka.stream.{ActorMaterializer, ActorMaterializerSettings, OverflowStrategy, QueueOfferResult}
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.services.ServicesConfiguration.ServiceConfig
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.util.{Failure, Success}

/**
 * A client of one host: requests are queued (at most queueSize wait, more are refused) and sent
 * over a pool of connections to it.
 *
 * @param retryable  whether a request sent with queueRequest(request) is tried again on failure
 * @param https      whether to connect with TLS
 * @param dispatcher the dispatcher the client's futures and streams run on
 */
class HttpClient(val host: String,
                 val port: Int,
                 queueSize: Int,
                 retryable: Boolean,
                 https: Boolean,
                 system: ActorSystem,
                 dispatcher: String) extends StrictLogging {

  implicit val ec: ExecutionContext = system.dispatchers.lookup(dispatcher)
  implicit val materializer: ActorMaterializer = ActorMaterializer(ActorMaterializerSettings(system).withDispatcher(dispatcher))(system)

  val scheme: String = if (https) "https" else "http"

  val baseUri: String = s"$scheme://$host:$port"

  private val pool =
    if (https) Http(system).cachedHostConnectionPoolHttps[Promise[HttpResponse]](host, port)
    else Http(system).cachedHostConnectionPool[Promise[HttpResponse]](host, port)

  private val queue = Source.queue[(HttpRequest, Promise[HttpResponse])](queueSize, OverflowStrategy.dropNew)
    .via(pool)
    .to(Sink.foreach {
      case (Success(response), promise) => promise.success(response)
      case (Failure(e), promise) => promise.failure(e)
    })
    .run()

  def queueRequest(request: HttpRequest): Future[HttpResponse] = queueRequest(request, retryable)

  def queueRequest(request: HttpRequest, retryable: Boolean): Future[HttpResponse] =
    queueRequest(request, if (retryable) HttpClient.DefaultRetries else 0)

  /**
   * A request that fails, or is answered with a failure status, is sent again up to retries more
   * times; the last response is returned whatever its status.
   *
   * @param noRetryStatuses failure statuses returned at once instead of being retried
   */
  def queueRequest(request: HttpRequest, retries: Int, noRetryStatuses: Set[StatusCode] = Set.empty): Future[HttpResponse] =
    send(request).transformWith {
      case Success(response) if response.status.isFailure() && !noRetryStatuses.contains(response.status) && retries > 0 =>
        response.discardEntityBytes()
        queueRequest(request, retries - 1, noRetryStatuses)
      case Failure(_) if retries > 0 =>
        queueRequest(request, retries - 1, noRetryStatuses)
      case result =>
        Future.fromTry(result)
    }

  /**
   * Like queueRequest, then reads the entity as A; a response with a failure status fails the
   * future.
   */
  def queueAndUnmarshal[A](request: HttpRequest, retries: Int)(implicit unmarshaller: FromEntityUnmarshaller[A]): Future[A] =
    queueRequest(request, retries).flatMap { response =>
      if (response.status.isSuccess()) {
        Unmarshal(response.entity).to[A]
      } else {
        response.discardEntityBytes()
        Future.failed(new IllegalStateException(s"${request.method.value} ${request.uri} failed with status ${response.status}"))
      }
    }

  /**
   * Returns without waiting for the response. Its body is drained so that the pooled connection is
   * released, and a non-success status or a failed request is logged.
   */
  def queueAndLogFailures(request: HttpRequest, retryable: Boolean = this.retryable): Unit =
    queueRequest(request, retryable).onComplete {
      case Success(response) =>
        response.discardEntityBytes()
        if (!response.status.isSuccess())
          logger.warn(s"${request.method.value} ${request.uri} returned status ${response.status}")
      case Failure(e) =>
        logger.error(s"${request.method.value} ${request.uri} failed", e)
    }

  private def send(request: HttpRequest): Future[HttpResponse] = {
    val promise = Promise[HttpResponse]()
    queue.offer(request -> promise).flatMap {
      case QueueOfferResult.Enqueued => promise.future
      case QueueOfferResult.Dropped => Future.failed(new IllegalStateException(s"The request queue to $baseUri is full"))
      case QueueOfferResult.Failure(e) => Future.failed(e)
      case QueueOfferResult.QueueClosed => Future.failed(new IllegalStateException(s"The request queue to $baseUri is closed"))
    }
  }
}

object HttpClient {
  private val DefaultRetries = 2
  private val DefaultDispatcher = "akka.actor.default-dispatcher"

  /**
   * The service's first address and port, where the services file names it, else host and port
   * of the section; https and queue-size come from the section, and dispatcher where it is set.
   */
  def apply(serviceConfig: Option[ServiceConfig], config: TypesafeConfiguration)(implicit system: ActorSystem): HttpClient =
    new HttpClient(
      serviceConfig.flatMap(_.addresses.headOption).getOrElse(config.getString("host")),
      serviceConfig.map(_.port).getOrElse(config.getInt("port")),
      config.getInt("queue-size"),
      retryable = true,
      config.getBoolean("https"),
      system,
      config.getOptional[String]("dispatcher").getOrElse(DefaultDispatcher))

  def apply(serviceConfig: Option[ServiceConfig], config: TypesafeConfiguration, system: ActorSystem)(implicit d: DummyImplicit): HttpClient =
    apply(serviceConfig, config)(system)
}
