/*
 * HttpServer binds its route at the host and port that fromConfig reads from http.host and
 * http.port when start is called, and unbinds it on close. Each step waits at most BindTimeout.
 * The binding is kept between the two calls, so a close before start does nothing.
 */
package com.daldatix.utils.common.http.server

import java.io.Closeable

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.server.Route
import akka.stream.ActorMaterializer
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.Await
import scala.concurrent.duration._

case class HttpServerConfig(host: String, port: Int)

object HttpServerConfig {
  /**
   * Reads http.host and http.port.
   */
  def fromConfig(config: TypesafeConfiguration): HttpServerConfig =
    HttpServerConfig(config.getString("http.host"), config.getInt("http.port"))
}

/**
 * Serves a route; close unbinds it.
 */
class HttpServer(config: HttpServerConfig, route: Route, system: ActorSystem) extends Closeable with StrictLogging {

  private implicit val actorSystem: ActorSystem = system
  private implicit val materializer: ActorMaterializer = ActorMaterializer()

  private var binding: Option[Http.ServerBinding] = None

  /**
   * Returns once the port is bound, and throws if it can't be.
   */
  def start(): Unit = {
    // This blocks the caller. A bind that fails, or takes longer than 30 seconds, throws here and
    // leaves binding as None.
    val bound = Await.result(Http(system).bindAndHandle(route, config.host, config.port), HttpServer.BindTimeout)
    logger.info("HTTP server listening on {}", bound.localAddress)
    binding = Some(bound)
  }

  override def close(): Unit = {
    binding.foreach(b => Await.result(b.unbind(), HttpServer.BindTimeout))
    // Cleared after unbinding, so a second close does nothing.
    binding = None
  }
}

object HttpServer {
  private val BindTimeout = 30.seconds
}
