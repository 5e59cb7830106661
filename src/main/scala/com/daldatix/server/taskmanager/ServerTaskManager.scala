package com.daldatix.server.taskmanager

import akka.actor.{ActorRef, Props}
import com.daldatix.server.taskmanager.ServerTaskManager.{GetTasks, SubmitCallbackTask, SubmitTask}
import com.daldatix.apidata.collector.taskmanager.{CallbackTask, Task, TaskResult}
import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

import scala.collection.mutable

class ServerTaskManager(collectorQueues: CollectorTaskStore, override val metricMeasurer: MetricMeasurer) extends DaldatixActor {
  /**
   * Keyed by request ID and touched only from receive, so the actor's one-message-at-a-time
   * processing serialises access. Entries leave only when a result arrives, so a callback whose
   * result never comes stays here.
   */
  private val requestIdToCallback: mutable.Map[String, ActorRef] = mutable.Map.empty

  override def receive: Receive = {
    case SubmitTask(task, collectorId, priority) => collectorQueues.addCollectorTask(collectorId, task, priority)
    case SubmitCallbackTask(task, collectorId, callback, priority) => {
      // A second callback task with the same request ID replaces the earlier callback.
      requestIdToCallback.put(task.requestId, callback)
      collectorQueues.addCollectorTask(collectorId, task, priority)
    }
    case GetTasks(collectorId) => sender ! collectorQueues.getPendingTasks(collectorId)
    case taskResult: TaskResult =>
      // Removing rather than reading means each callback receives at most one result. A repeated
      // result for the same request ID falls to the warning branch.
      requestIdToCallback.remove(taskResult.requestId) match {
        case Some(callback) => callback ! taskResult
        case None => logger.warn(s"Received result of unknown callback: {}", taskResult)
      }
  }
}

object ServerTaskManager {
  sealed trait TaskMessage
  /**
    * Asks for the list of tasks queued for the provided collector ID.
    * @param collectorId The ID of the collector asking for tasks.
    */
  case class GetTasks(collectorId: String) extends TaskMessage

  /**
    * Asks the task manager to submit a new task to the task queue.
    * @param task The task to execute
    * @param collectorId The ID of the collector to execute on.
    * @param priority The priority of the task.
    */
  case class SubmitTask(task: Task, collectorId: String, priority: TaskPriority = TaskPriority.Normal) extends TaskMessage

  /**
    * Asks the task manager to submit a new task to the task queue with a provided actor ref to receive back
    * the result.
    * @param task The task to execute
    * @param collectorId The ID of the collector to execute on.
    * @param callback The actor ref to send the task result to. It will receive a [[TaskResult]] object.
    * @param priority The priority of the task.
    */
  case class SubmitCallbackTask(task: CallbackTask, collectorId: String, callback: ActorRef, priority: TaskPriority = TaskPriority.Normal)

  def props(collectorQueues: CollectorTaskStore, metricMeasurer: MetricMeasurer) = Props(new ServerTaskManager(collectorQueues, metricMeasurer))
}
