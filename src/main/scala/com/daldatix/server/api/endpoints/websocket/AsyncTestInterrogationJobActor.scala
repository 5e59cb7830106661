/*
 * Runs one asynchronous test interrogation of a device for a websocket client and reports one
 * outcome. On DoJob the actor arms a timeout, switches to a waiting state that remembers who sent
 * DoJob, and asks the collector manager to test-interrogate the job's device, with replies coming
 * back to this actor. The first of timeout, no-collector error, task failure or task success is
 * wrapped with the request's type, id and timestamp. It is then sent to that sender, addressed to
 * the consumer, and the actor stops.
 */
package com.daldatix.server.api.endpoints.websocket

import akka.actor.{ActorRef, Cancellable, Props}
import com.daldatix.apidata.collector.taskmanager.{InterrogationTaskCommandFailure, InterrogationTaskFailure, InterrogationTaskSuccess}
import com.daldatix.server.api.endpoints.websocket.WebClientActor.WebsocketAsyncJobResponse
import com.daldatix.server.collector.CollectorErrors.NoSuitableCollectorFound
import com.daldatix.server.taskmanager.CollectorManager
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.{EmptyMeasurer, MetricMeasurer}

import scala.collection.SeqView
import scala.concurrent.duration._

class AsyncTestInterrogationJobActor(collectorManager: CollectorManager,
                                     job: AsyncTestInterrogationJob,
                                     requestType: String,
                                     requestId: String,
                                     timestamp: Long,
                                     consumer: ActorRef,
                                     timeout: FiniteDuration)(implicit val metricMeasurer: MetricMeasurer = EmptyMeasurer) extends DaldatixActor {

  import AsyncTestInterrogationJobActor._

  override def receive: Receive = {
    case DoJob =>

      // The handle is kept so each result case can cancel the pending timeout once an answer
      // arrives first.
      val timeoutCancellable = context.system.scheduler.scheduleOnce(timeout, self, JobTimeout)
      // The sender is captured now because later messages come from the scheduler or collector
      // side, yet the final response must go back to whoever sent DoJob.
      context.become(waitForInterrogationTestResult(sender, timeoutCancellable))
      collectorManager.testInterrogateDevice(job.deviceIp, self)

    case any =>
      println(s"***********\nin state receive Other: $any\n*************")
  }

  def waitForInterrogationTestResult(_sender: ActorRef, cancellable: Cancellable): Receive = {

    // No cancel is needed here since this message is the timer having fired.
    case JobTimeout =>
      val response = AsyncJobFailureResponse(timeoutMsg(timeout))
      println(s"***********\ntimeout: $response\n*************")
      _sender ! WebsocketAsyncJobResponse(consumer, createResponse(response))
      context.stop(self)

    case NoSuitableCollectorFound(_) =>
      val response = AsyncJobFailureResponse(noSuitableCollectorFoundMsg)
      println(s"***********\nNo Suitable Collector Found: $response\n*************")
      _sender ! WebsocketAsyncJobResponse(consumer, createResponse(response))
      cancellable.cancel()
      context.stop(self)

    case InterrogationTaskFailure(_, message, failures) =>
      val failureInformation = generateFailureInformation(message, failures)
      val response = AsyncJobFailureResponse(failureInformation)
      println(s"***********\nInterrogation Task Failure: $response\n*************")
      _sender ! WebsocketAsyncJobResponse(consumer, createResponse(response))
      cancellable.cancel()
      context.stop(self)

    case InterrogationTaskSuccess(_) =>
      _sender ! WebsocketAsyncJobResponse(consumer, createResponse(AsyncJobSuccessResponse))
      cancellable.cancel()
      context.stop(self)

    // Anything unrecognised is only logged; the actor keeps waiting and the timeout stays armed.
    case any =>
      println(s"***********\nin state waitForInterrogationTestResult Other: $any\n*************")
  }

  /**
   * Formats each failure as its command name and message, for example message "m" with one failure
   * ("a", "x") gives "m\nDetails:\na:\nx", while an empty failure list returns the message alone.
   */
  private def generateFailureInformation(message: String, failures: Seq[InterrogationTaskCommandFailure]): String = {
    val interrogationFailures: SeqView[String, Seq[_]] = failures.map(failure =>
      s"${failure.commandName}:\n${failure.message}").view

    if (interrogationFailures.nonEmpty) {
      s"$message\nDetails:\n${interrogationFailures.mkString("\n")}"
    } else {
      message
    }
  }

  /**
   * Every status is wrapped with this request's type, id and timestamp so the client can match the
   * answer to its request.
   */
  private def createResponse(response: AsyncJobStatus): AsyncJobResponse =
    AsyncJobResponse(requestType, requestId, timestamp, response)
}

object AsyncTestInterrogationJobActor {
  def props(collectorManager: CollectorManager,
            job: AsyncTestInterrogationJob,
            requestType: String,
            requestId: String,
            timestamp: Long,
            consumer: ActorRef,
            timeout: FiniteDuration): Props =
    Props(new AsyncTestInterrogationJobActor(collectorManager, job, requestType, requestId, timestamp, consumer, timeout))

  /**
   * Includes both the request id and the timestamp so that jobs for the same request id still get
   * different actor names.
   */
  def name(requestId: String, timestamp: Long): String = s"async-test-interrogation-job-actor-$requestId-$timestamp"

  case object DoJob

  case object JobTimeout

  def timeoutMsg(timeout: FiniteDuration): String = s"Timeout ($timeout)."

  def noSuitableCollectorFoundMsg: String = s"No suitable collector is found."

  def successMsg: String = s"Device successfully interrogated"
}
