package com.daldatix.server.rules.manager.jobs

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

import com.daldatix.apidata.time.timespanToFiniteDuration
import com.daldatix.server.rules.{Rule, RuleLogging}
import com.daldatix.server.scheduler.DaldatixSchedulerGroup
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.instrument.measures.metrics.Timer
import org.quartz.JobBuilder.newJob
import org.quartz.SimpleScheduleBuilder.simpleSchedule
import org.quartz._

import scala.collection.JavaConverters._
import scala.concurrent.duration.FiniteDuration
import scala.util.Random
import scala.util.control.NonFatal

/**
 * Schedules rules as jobs.
 *
 * @param scheduler the quartz scheduler
 * @param factory creates quartz jobs for rules
 * @param initialRuleInterval the default interval to delay the first execution of the rule, when is scheduled, so rules won't start at the same time
 * @param defaultRuleInterval the default interval in which rule will be executed
 */
class RuleScheduler(
  scheduler: Scheduler,
  factory: RuleJobFactory,
  initialRuleInterval: FiniteDuration,
  defaultRuleInterval: FiniteDuration,
  metricMeasurer: MetricMeasurer) extends RuleLogging {

  /**
   * Keys of scheduled rule jobs, which stop() uses. A concurrent set lets schedule and stop run on
   * different threads.
   */
  private val jobKeys = ConcurrentHashMap.newKeySet[JobKey]()

  //Listen to quartz's events of rule jobs in order to time them
  scheduler.getListenerManager.addJobListener(new InstrumentingQuartzJobListener(metricMeasurer), new Matcher[JobKey] {
    // Only jobs in the RULES group are timed. Jobs in other scheduler groups pass through the
    // listener untouched.
    override def isMatch(key: JobKey): Boolean = {
      key.getGroup == DaldatixSchedulerGroup.RULES.getName
    }
  })

  /**
   * Schedule the given rule to be executed periodically
   *
   * @param rule rule to schedule
   */
  def schedule(rule: Rule): Unit = {
    val key = toJobKey(rule.metadata.name)

    // The key is tracked before scheduling, and the failure branch below removes it again if this call added it.
    val added = jobKeys.add(key)

    factory.addRule(rule)

    //Get the interval value from the rule, if exist, otherwise use default value from config
    val interval = rule.metadata
      .executionInterval
      .map(timeSpan => timespanToFiniteDuration(timeSpan))
      .getOrElse(defaultRuleInterval)

    ruleLog(rule).info("Schedule to run rule every {}", interval)

    // storeDurably keeps the job stored in Quartz even when it has no trigger left.
    val detail = newJob(classOf[RuleJob])
      .withIdentity(key)
      .storeDurably()
      .build()

    // The trigger has the same name and group as the job, and deleteJobs removes a job together
    // with its triggers. With a 30 s initial delay and a 5 min interval, the first run comes 30–89
    // s from now and later runs every 300000 ms.
    val trigger = TriggerBuilder.newTrigger()
      .withIdentity(key.getName, key.getGroup)
      .startAt(jobStartDelay())
      .withSchedule(
        simpleSchedule()
          .repeatForever()
          .withIntervalInMilliseconds(interval.toMillis)
      )
      .build()

    try {
      scheduler.scheduleJob(detail, trigger)
    } catch {
      case NonFatal(e) =>
        ruleLog(key.getName).error("Failed to schedule a job for the rule", e)
        if (added) jobKeys.remove(key)
    }
  }

  def stop(): Unit = {
    // Copy the keys first so the deletes below work on a fixed snapshot.
    val jobKeysSeq = jobKeys.asScala.toSeq

    //First interrupt the jobs so they would stop
    jobKeysSeq.foreach(interrupt)

    //Delete them so they won't run again
    delete(jobKeysSeq: _*)

    factory.cleanRules()

    //Clear all the keys.
    jobKeys.clear()
    ()
  }

  def stop(ruleId: String): Unit = {
    val key = toJobKey(ruleId)
    // remove returns false for an id that is not tracked, so stopping an unknown or already
    // stopped rule does nothing.
    if (jobKeys.remove(key)) {
      interrupt(key)
      delete(key)
    }
  }

  private def toJobKey(ruleId: String) = new JobKey(ruleId, DaldatixSchedulerGroup.RULES.getName)

  /**
   * A failed interrupt is only logged, so the caller still goes on to delete the job.
   */
  private def interrupt(key: JobKey): Unit = {
    try {
      scheduler.interrupt(key)
    } catch {
      case NonFatal(e) =>
        ruleLog(key.getName).debug("Failed to interrupt the job of the rule", e)
    }
  }

  private def delete(keys: JobKey*): Unit = {
    try {
      scheduler.deleteJobs(keys.asJava)
    } catch {
      case NonFatal(e) =>
        generalRuleLog.debug("Failed to delete the rules' jobs", e)
    }
  }

  /**
   * Calculates when the job will start executing based on random delay time after current time
   */
  private def jobStartDelay(): Date = {
    // toSeconds truncates, so an initial delay of 1.9 s counts as 1 s before the random 0–59 s is
    // added.
    DateBuilder.futureDate(
      initialRuleInterval.toSeconds.toInt + randomness,
      DateBuilder.IntervalUnit.SECOND
    )
  }

  /**
   * Provide some randomness for the initial job delay to reduce the chance that rules will run at the same time
   *
   * @return random number between 0 and 59
   */
  private def randomness = Random.nextInt(60)
}

object RuleScheduler {
  def apply(
    scheduler: Scheduler,
    factory: RuleJobFactory,
    configuration: TypesafeConfiguration,
    metricMeasurer: MetricMeasurer): RuleScheduler = {

    val initialInterval = configuration.getDuration("rules.initial-delay")
    val defaultInterval = configuration.getDuration("rules.interval")

    new RuleScheduler(scheduler, factory, initialInterval, defaultInterval, metricMeasurer)
  }
}

class InstrumentingQuartzJobListener(metricMeasurer: MetricMeasurer) extends JobListener {

  import scala.collection.concurrent.TrieMap

  /**
   * Holds one running timer per "group.name", started in jobToBeExecuted and stopped and removed
   * in jobWasExecuted.
   */
  val ruleTimers = TrieMap[String, Timer]()

  override def getName(): String = "rule-job-listener"

  override def jobExecutionVetoed(context: JobExecutionContext): Unit = {

  }

  override def jobWasExecuted(context: JobExecutionContext, jobException: JobExecutionException): Unit = {
    // The lock makes each put and remove of a timer happen one at a time across listener calls.
    this.synchronized {
      val jobKey = context.getJobDetail.getKey
      val ruleTimerName = s"${jobKey.getGroup}.${jobKey.getName}"
      ruleTimers.remove(ruleTimerName).foreach(_.stop)
    }
  }

  override def jobToBeExecuted(context: JobExecutionContext): Unit = {
    this.synchronized {
      val jobKey = context.getJobDetail.getKey
      val ruleTimerName = s"${jobKey.getGroup}.${jobKey.getName}"
      ruleTimers.put(ruleTimerName, metricMeasurer.getTimer(ruleTimerName).time())
    }
  }
}
