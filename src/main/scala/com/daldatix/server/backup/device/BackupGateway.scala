/*
 * Keeps track of whether a remote backup service is reachable, and passes client calls to it only
 * while it is connected. Each BackupGateway method sends one instruction to the delegate actor and
 * waits for a typed reply through withResponse. The actor starts out disconnected. Connect builds
 * a client and switches to the connected behaviour. There, Touch re-arms a one-shot heartbeat
 * timer, and either a missed timer or a heartbeat of zero or less sends it back to disconnected.
 * Both behaviours share the heartbeatTick field as their single timer.
 */
package com.daldatix.server.backup.device

import akka.actor.{ActorRef, Cancellable}
import akka.pattern.pipe
import com.daldatix.server.backup.device.BackupGateway._
import com.daldatix.utils.common.akka.{CustomActorRef, CustomActorRefBuilder, DaldatixActor}
import com.daldatix.utils.common.akka.ReceiveHelper._
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.concurrent.Future
import scala.concurrent.duration.FiniteDuration
import scala.reflect.ClassTag

object BackupGateway {
  /**
   * Called with the address and port on each accepted Connect to create the client that Execute
   * uses until the next disconnect.
   */
  type BackupServiceApiBuilder = (String, Int) => BackupServiceClient
  type ClientOperation[A] = BackupServiceClient => Future[A]

  /**
    * Creates a builder with the enclosed settings
    *
    * @param heartbeatTimeout The time that needs to pass without a heartbeat before moving to the DISCONNECTED state.
    * @return A builder for generating instances of <code>BackupGateway</code>
    */
  def builder(heartbeatTimeout: FiniteDuration, backupServiceApiBuilder: BackupServiceApiBuilder, metricMeasurer: MetricMeasurer) =
    CustomActorRefBuilder(new DelegateActor(heartbeatTimeout, backupServiceApiBuilder, metricMeasurer))(new BackupGateway(_))

  private sealed trait BackupGatewayInstruction
  private final case class Execute[A](operation: ClientOperation[A]) extends BackupGatewayInstruction
  private case class Connect(ipAddress: String, port: Int) extends BackupGatewayInstruction
  private object Disconnect extends BackupGatewayInstruction
  private final case class IsConnected(heartbeat: Int) extends BackupGatewayInstruction
  private object Touch extends BackupGatewayInstruction

  private case object HeartbeatTimeout

  private class DelegateActor(heartbeatTimeout: FiniteDuration, backupServiceApiBuilder: BackupServiceApiBuilder, val metricMeasurer: MetricMeasurer) extends DaldatixActor {

    /**
     * Holds the pending HeartbeatTimeout, if there is one; it is set back to None when the timeout
     * fires or on disconnect.
     */
    private var heartbeatTick: Option[Cancellable] = None

    override def receive: Receive = disconnected()

    def disconnected(): Receive = {
      def instructions: CustomReceive[BackupGatewayInstruction] = {
        // The heartbeat value is ignored while disconnected; the reply is always false.
        case IsConnected(_) => sender() ! false

        case Connect(ipAddress, port) =>
          val client = backupServiceApiBuilder(ipAddress, port)
          logger.info("Connected to backup service at {}:{}", ipAddress, port)
          changeState(connected(client, ipAddress, port), "connected")
          rescheduleHeartbeat()
          // (()) sends the Unit value itself rather than an empty argument list.
          sender() ! (())

        case Disconnect => sender() ! (())

        case Touch => sender() ! false

        case Execute(_) =>
          logger.error("Received execution request while disconnected from: {}", sender())

          // The failure is piped back as a failed Future, so the caller's ask completes with the
          // exception instead of waiting until it times out.
          Future.failed(new IllegalStateException("Gateway disconnected")) pipeTo sender()
      }

      def timeout: CustomReceive[HeartbeatTimeout.type] = {
        // A stale timeout arriving here only clears the field and leaves the state unchanged.
        case HeartbeatTimeout => heartbeatTick = None
      }

      join(instructions, timeout)
    }

    def connected(client: BackupServiceClient, ipAddress: String, port: Int): Receive = {
      def instructions: CustomReceive[BackupGatewayInstruction] = {
        case IsConnected(heartbeat) =>
          // A heartbeat of 0 or -1 is treated as the service being gone, so the gateway
          // disconnects and replies false. A value of 1 or more replies true but does not re-arm
          // the timer; only Touch does that.
          val stillConnected = if (heartbeat > 0) true else {
            logger.info("Received heartbeat of:'{}' while connected, moving to disconnected", heartbeat)

            serviceDisconnected()
            false
          }

          sender() ! stillConnected

        case Connect(ipAddress, port) =>
          logger error("Received connect request ({}:{}) while already connected from: {}", ipAddress, port, sender())

          Future.failed(new IllegalStateException(s"Already connected to $ipAddress:$port")) pipeTo sender()

        case Disconnect =>
          serviceDisconnected()
          sender ! (())

        case Touch =>
          // Each touch moves the deadline to heartbeatTimeout from now; with a 30 second timeout,
          // touching every 20 seconds keeps the gateway connected indefinitely.
          rescheduleHeartbeat()
          sender ! true

        // The operation runs on the client captured at connect time, and its Future is piped back,
        // so the actor keeps handling messages while it runs.
        case Execute(operation) => operation(client) pipeTo sender()
      }

      def timeout: CustomReceive[HeartbeatTimeout.type] = {
        case HeartbeatTimeout =>
          logger.error("Backup service ({}:{}) went silent after {}", ipAddress, port, heartbeatTimeout)
          // There is no cancel here because this timer has just fired.
          heartbeatTick = None
          changeState(disconnected(), "disconnected")
      }

      join(instructions, timeout)
    }

    override def preRestart(reason: Throwable, message: Option[Any]): Unit = {
      // The restarted instance starts with no timer reference, so a pending timer has to be
      // cancelled here or it could no longer be cancelled.
      heartbeatTick foreach(_.cancel())
      super.preRestart(reason, message)
    }

    private def serviceDisconnected(): Unit = {
      heartbeatTick foreach(_.cancel())
      heartbeatTick = None
      changeState(disconnected(), "disconnected")
    }

    private def rescheduleHeartbeat(): Unit = {
      // Cancelling first keeps at most one timeout scheduled at a time.
      heartbeatTick foreach (_.cancel())
      heartbeatTick = Some(context.system.scheduler.scheduleOnce(heartbeatTimeout, self, HeartbeatTimeout))
    }
  }
}

class BackupGateway private (protected val delegate: ActorRef) extends CustomActorRef {
  def isConnected(heartbeat: Int) = withResponse[Boolean](IsConnected(heartbeat))

  def connect(ipAddress: String, port: Int) = withResponse[Unit](Connect(ipAddress, port))

  def disconnect() = withResponse[Unit](Disconnect)

  def touch() = withResponse[Boolean](Touch)

  def execute[A: ClassTag](operation: ClientOperation[A]) = withResponse[A](Execute(operation))
}
