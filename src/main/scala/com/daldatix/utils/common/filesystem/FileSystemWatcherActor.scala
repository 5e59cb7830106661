package com.daldatix.utils.common.filesystem

import com.daldatix.utils.common.akka.DaldatixActor
import com.daldatix.utils.common.instrument.measures.MetricMeasurer

/**
  * This actor will listen to changes to a directory using [[FileSystemWatcher]]
  *
  * @param watcher the file system watcher to use to watch the directories
  */
class FileSystemWatcherActor(watcher: FileSystemWatcher,
                             override val metricMeasurer: MetricMeasurer,
                             directories: String*) extends DaldatixActor {
  override def receive: Receive = {
    // Messages are ignored; all work happens on the watcher's own thread.
    case _ =>
  }

  override def preStart(): Unit = {
    super.preStart()

    // An exception from watch() fails the actor's start.
    watcher.watch(directories: _*)
  }

  override def postStop(): Unit = {
    // Stops the watcher thread before the base actor cleanup runs.
    watcher.stop()

    super.postStop()
  }
}
