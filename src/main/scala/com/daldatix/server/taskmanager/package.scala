package com.daldatix.server

/**
  * Defining some common types used in the task manager.
  */
package object taskmanager {
  /**
   * Plain aliases, so any String is accepted where a JobId or TaskId is expected.
   */
  type JobId = String
  type TaskId = String
}
