/*
 * Contract for websocket endpoints: each supplies an Akka HTTP route.
 */
package com.daldatix.server.api.ws

import akka.http.scaladsl.server.{Directives, Route}

trait WebsocketEndpoint extends Directives {
	def routes: Route
}
