package com.daldatix.apidata.job

/**
 * A request to update an existing job, should contain the action that will be done on the job
 */
case class JobPatch(action: JobAction.JobAction)

object JobAction extends Enumeration {
  type JobAction = Value
  /**
   * Renaming this value changes the action string JobPatchFormat accepts and writes.
   */
  val RETRY = Value
}
