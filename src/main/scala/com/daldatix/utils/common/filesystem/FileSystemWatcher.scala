package com.daldatix.utils.common.filesystem

import java.nio.file._

import com.typesafe.scalalogging.StrictLogging

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.control.NonFatal

/**
  * This class watches for changes (modifications or creations or removals) to a specific directory and when those occur it
  * notifies the provided [[FileSystemListener]]. In the methods of the listener you can find information about directories
  * that were changed
  *
  * @param listener the listener to invoke when changes occur
  * @param fileSystem the file system to be used. Supply your own if you are not using the default
  */
class FileSystemWatcher(listener: FileSystemListener,
                        fileSystem: FileSystem) {

  import FileSystemWatcher._

  private var runnable: Option[FileSystemWatcherRunnable] = None
  private var thread: Option[Thread] = None
  private val currentlyWatchedDirectories: mutable.Set[String] = mutable.Set.empty

  /**
    * C'tor with the default file system ([[FileSystems.getDefault]])
    *
    * @param listener the listener to invoke when changes occur
    */
  def this(listener: FileSystemListener) {
    this(listener, FileSystems.getDefault)
  }

  /**
    * This will tell the watcher which directory to watch on. Supply absolute or relative paths based on the file system
    * that you are using. Note that another call to this function cannot be perform unless the [[stop]] function is invoked
    *
    * @param directories the directories to watch
    * @throws IllegalStateException a directory is currently being watched
    * @throws RuntimeException multiple exceptions, e.g. a path doesn't exist or a path is not a directory
    */
  def watch(directories: String*): Unit = {
    // Watching counts as active while a thread is set, so a second call without stop() is rejected
    // even if the previous thread has already exited.
    if (isWatching)
      throw new IllegalStateException(s"Can't watch new directories ($directories) since there " +
        s"are other currently being watched: $currentlyWatchedDirectories")

    // Every path is validated and registered before any field is assigned, so a bad directory
    // throws here and leaves the watcher not watching.
    val watchService = registerToDirectory(directories: _*)
    runnable = Some(new FileSystemWatcherRunnable(watchService, listener, directories.toSet))
    thread = runnable.flatMap(r => Some(new Thread(r, "filesystem-watcher")))
    thread.get.start()
    currentlyWatchedDirectories ++= directories
  }

  /**
    * A call to this function will cause the watcher to be stopped. After calling this function you can call [[watch]]
    * again to watch on other directories. If you are not currently watching, then this method will do nothing. On the
    * listener, [[FileSystemListener#onExit]] will be called to notify that no more watching is being performed
    */
  def stop(): Unit = {
    // Clearing the flag alone would not wake a thread blocked in take(), so the interrupt is what
    // ends the loop promptly. Neither call waits for the thread, so onExit may run after stop()
    // returns.
    runnable.foreach(_.stop())
    runnable = None
    thread.foreach(_.interrupt())
    thread = None
    currentlyWatchedDirectories.clear()
  }

  /**
    * This method will return true if any directory is currently being watched
    */
  def isWatching: Boolean = !thread.isEmpty

  /**
    * Registers to the paths and associates them with the watch service so watchService.take() will work
    */
  private def registerToDirectory(directories: String*): WatchService = {
    val paths = directories.map(directory => toPath(directory))
    val watchService = fileSystem.newWatchService()
    paths.foreach(_.register(watchService,
      StandardWatchEventKinds.ENTRY_CREATE,
      StandardWatchEventKinds.ENTRY_DELETE,
      StandardWatchEventKinds.ENTRY_MODIFY))
    watchService
  }

  /**
    * Returns the path object for the path string. Will throw exceptions if:
    * 1. path doesn't exist
    * 2. path is not a directory
    */
  private def toPath(directory: String): Path = {
    val path = fileSystem.getPath(directory)
    if (path == null || !Files.exists(path))
      throw new RuntimeException(s"Can't find path: $directory")
    else if (!Files.isDirectory(path))
      throw new RuntimeException(s"Path is not a directory: $directory")
    else path
  }
}

object FileSystemWatcher {

  /**
    * This runnable will block and wait for changes to the directory being watched until either told to [[stop]] or until
    * the thread is interrupted.
    *
    * @param watchService the watch service to poll to for changes
    * @param listener the listener to notify when change occurs
    * @param directories the directories being watched (for logging purposes)
    */
  private class FileSystemWatcherRunnable(watchService: WatchService,
                                          listener: FileSystemListener,
                                          directories: Set[String]) extends Runnable with StrictLogging {
    /**
     * Written by stop() on the caller's thread and read by the loop on the watcher thread.
     */
    @volatile private var shouldRun = true

    override def run(): Unit = {
      logger.info(s"Starting the file system watcher on directories: $directories")
      val executionThread = Thread.currentThread()

      try {
        while (shouldRun && !executionThread.isInterrupted) {
          waitAndNotifyListener()
        }
      } catch {
        // NonFatal does not match InterruptedException, so interrupts fall through to the next
        // case.
        case NonFatal(e) =>
          logger.error(s"An exception occurred due to an operation performed while watching directories: " +
            s"$directories", e)
        case e: InterruptedException =>
          // swallow. deliberately
          executionThread.interrupt()
      }

      logger.info(s"Stopping the file system watcher on directories: $directories")
      // Reached after the loop ends or after either caught exception, so the service is closed
      // before the listener is told.
      watchService.close()

      listener.onExit()
    }

    def stop(): Unit = shouldRun = false

    @throws[InterruptedException]
    private def waitAndNotifyListener(): Unit = {
      // Blocks until a registered directory has events; an interrupt here throws
      // InterruptedException.
      val key: WatchKey = watchService.take()

      if (key != null) {
        for (event ← key.pollEvents().asScala) {
          // Without a reset the key is not queued again and later changes in that directory are
          // not reported.
          key.reset()
          // An exception thrown by the listener ends the loop through the catch in run().
          listener.onEvent(event)
        }
      } else {
        shouldRun = false
        logger.error(s"Something went wrong with the watch-service on directories: $directories")
      }
    }
  }
}

/**
  * Receives the changes found by a [[FileSystemWatcher]] and is told when the watching ends
  */
trait FileSystemListener {
  @throws[Throwable]
  def onEvent(event: WatchEvent[_]): Unit

  def onExit(): Unit
}
