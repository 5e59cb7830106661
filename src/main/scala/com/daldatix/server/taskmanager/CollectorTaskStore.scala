package com.daldatix.server.taskmanager

import java.util.concurrent.atomic.AtomicLong

import com.daldatix.apidata.collector.taskmanager.Task

import scala.collection.concurrent.TrieMap
import scala.collection.mutable
import scala.concurrent.duration.{Deadline, FiniteDuration}

class CollectorTaskStore(taskTTL: FiniteDuration) {
  private val collectorIdToQueue = TrieMap[String, CollectorTaskQueue]()

  def addCollectorTask(collectorId: String, task: Task, priority: TaskPriority): Unit = {
    collectorIdToQueue.getOrElseUpdate(collectorId, new CollectorTaskQueue(taskTTL)).addTask(task, priority)
  }

  def getPendingTasks(collectorId: String): Seq[Task] = {
    // An unknown collector gets an empty queue registered and receives no tasks.
    collectorIdToQueue.getOrElseUpdate(collectorId, new CollectorTaskQueue(taskTTL)).getPendingTasks
  }
}

/**
 * Larger numbers compare greater, so High (2) is dequeued before Low (0).
 */
sealed abstract class TaskPriority private(private val priority: Int) extends Ordered[TaskPriority] {
  override def compare(that: TaskPriority): Int = this.priority.compare(that.priority)
}

object TaskPriority {

  object Low extends TaskPriority(0)

  object Normal extends TaskPriority(1)

  object High extends TaskPriority(2)

}

/**
  * A simple in-memory task queue for a single collector. There is no persistence.
  */
class CollectorTaskQueue(taskTTL: FiniteDuration) {
  import CollectorTaskQueue.PrioritizedTask

  private val pendingTasks = mutable.PriorityQueue.empty[PrioritizedTask]
  /**
   * Starting at Long.MinValue gives the whole Long range of insertion numbers, which grow by one
   * per added task.
   */
  private val count = new AtomicLong(Long.MinValue)

  def addTask(task: Task, priority: TaskPriority): Unit = {
    pendingTasks.enqueue(PrioritizedTask(task, priority, taskTTL.fromNow, count.getAndIncrement()))
  }

  /**
    * This method returns a sequence of tasks, and removes the returned tasks from the queue. Notice though that this is ephemeral storage, and so if the
    * collector will not be receiving the returned tasks for some reason (connection drop or the like) the task would be lost.
    * Tasks whose deadline has passed are dropped.
    */
  def getPendingTasks: Seq[Task] = {
    // dequeueAll empties the queue and returns highest priority first; expired tasks are removed
    // here too and are gone for good.
    val tasks = pendingTasks.dequeueAll.toSeq
    tasks.collect {
      case PrioritizedTask(task, _, deadline, _) if deadline.hasTimeLeft() => task
    }
  }

}

object CollectorTaskQueue {

  /**
    * This is a holding class for a Task and its priority, to be able to compare by priority. Among equal priorities, the earlier added task comes first.
    */
  private case class PrioritizedTask(task: Task, priority: TaskPriority, deadline: Deadline, count: Long) extends Ordered[PrioritizedTask] {
    override def compare(that: PrioritizedTask): Int = {
      priority.compare(that.priority) match {
        // PriorityQueue dequeues the largest element first, so negating makes the lower count, the
        // earlier task, win among equal priorities.
        case 0 => count.compareTo(that.count) * -1
        case x => x
      }
    }
  }

}
