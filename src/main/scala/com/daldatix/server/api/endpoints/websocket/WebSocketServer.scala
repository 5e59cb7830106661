package com.daldatix.server.api.endpoints.websocket

import akka.NotUsed
import akka.actor.{ActorRef, ActorSystem, PoisonPill, Props}
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.model.ws.{BinaryMessage, Message, TextMessage}
import akka.stream.scaladsl.{Flow, Merge, Sink, Source}
import akka.stream.{ActorMaterializer, OverflowStrategy}
import com.daldatix.server.api.ws.WebsocketEndpoint
import com.typesafe.scalalogging.StrictLogging

class WebSocketServer(asyncJobActor: ActorRef, webClientsBroadcastNotifier: ActorRef, system: ActorSystem) extends WebsocketEndpoint with StrictLogging {

  import spray.json._

  import com.daldatix.server.api.endpoints.websocket.AsyncJobProtocol._
  import com.daldatix.server.api.endpoints.websocket.support.BroadcastMessageProtocol._
  import com.daldatix.server.api.endpoints.websocket.WebClientActor._

  /**
   * Also runs the drain of ignored binary frames in greeter.
   */
  implicit val mat = ActorMaterializer()(system)

  def greeter: Flow[Message, Message, Any] =
    Flow[Message].mapConcat {
      case tm: TextMessage =>
        TextMessage(Source.single("Hello ") ++ tm.textStream ++ Source.single("!")) :: Nil
      case bm: BinaryMessage =>
        // ignore binary messages but drain content to avoid the stream being clogged
        bm.dataStream.runWith(Sink.ignore)
        Nil
    }

  def newClientJoined(): Flow[Message, Message, NotUsed] = {

    // One actor per connection, so job responses go back only to the socket that sent the request.
    val webClientActor: ActorRef = system.actorOf(Props(new WebClientActor(asyncJobActor)))
    logger.info("New Websocket client joined..., ID: {}", webClientActor.toString())

    // This represents the flow coming IN the Socket
    val incomingMessages: Sink[Message, NotUsed] =
      // Only strict text frames match; any other frame, or text that is not valid AsyncJobRequest
      // JSON, fails the incoming stream. Normal completion, or such a failure, sends PoisonPill,
      // stopping the client actor.
      Flow[Message].map {

        // Only strict text messages are handled; they are parsed as async job requests
        case TextMessage.Strict(text) =>
          logger.debug("Received from WS message {}", text)
          WebsocketAsyncJobRequest(webClientActor, text.parseJson.convertTo[AsyncJobRequest])
      }.log("incoming websocket")
        .recoverWithRetries(1, { case _ => Source.empty[WebsocketAsyncJobRequest] })
        .to(Sink.actorRef(webClientActor, PoisonPill))

    // This represents the flow going OUT the Socket
    val outgoingMessages: Source[Message, NotUsed] =
      // Holds at most 10 pending job responses; if the client reads slower than that,
      // OverflowStrategy.fail fails the outgoing stream. The client actor only learns this
      // source's actor through Connected, once the flow is materialized.
      Source.actorRef[WebsocketAsyncJobResponse](10, OverflowStrategy.fail)
        .mapMaterializedValue { outActor =>
          // Give the user actor a way to send messages out
          webClientActor ! Connected(outActor)
          NotUsed
        }.map(
        // transform domain message to web socket message
        (outMsg: WebsocketAsyncJobResponse) => {
          TextMessage(outMsg.asyncJob.toJson.prettyPrint)
        })

    val outgoingBroadcasts: Source[Message, NotUsed] =
      Source.actorRef[BroadcastMessage](10, OverflowStrategy.fail)
        .mapMaterializedValue { outActor =>
          // Register this client for broadcasts
          webClientsBroadcastNotifier ! ClientJoined(outActor)
          NotUsed
        }.map(
        // transform domain message to web socket message
        (outMsg: BroadcastMessage) => {
          TextMessage(outMsg.toJson(broadcastMessageFormat).toString())
        })

    // Merge emits from either source as elements arrive, so job responses and broadcasts may
    // interleave in any order.
    val outgoing = Source.combine(outgoingMessages,outgoingBroadcasts)(Merge(_))

    // then combine both to a flow
    Flow.fromSinkAndSource(incomingMessages, outgoing)
  }

  override def routes: Route = get {
    path("websock")(handleWebSocketMessages(newClientJoined()))
  }
}
