package com.daldatix.utils.common.filesystem

import java.nio.file.{FileSystem, FileSystems}
import java.util.concurrent.{Executors, LinkedBlockingQueue, ThreadFactory}

import com.daldatix.utils.common.filesystem.AsynchronousFileSystemExecutor.{DeleteDirectoryTask, FileSystemTask, _}
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.{ExecutionContext, ExecutionContextExecutor}
import scala.util.Try

trait FileSystemExecutor extends FileSystemWriter with FileSystemDeleter

/**
  * Convenience wrapper class that implements [[FileSystemExecutor]] using blocking filesystem operations.
  *
  * @see [[BlockingFileDeleter]] for blocking deletion operations
  * @see [[BlockingFileWriter]] for blocking append/write operations
  *
  * @param fs underlying filesystem, defaults to standard FileSystem
  */
class BlockingFileSystemExecutor(fs: FileSystem = FileSystems.getDefault) extends FileSystemExecutor {
  private val writer = new BlockingFileWriter(fs)
  private val deleter = new BlockingFileDeleter(fs)

  override def write(path: String, content: String, append: Boolean): Unit = writer.write(path, content, append)

  override def deleteDirectory(path: String, recursive: Boolean): Unit =
    deleter.deleteDirectory(path, recursive)

  override def deleteFile(path: String): Unit = deleter.deleteFile(path)

  override def isEmpty(path: String) = deleter.isEmpty(path)
}

/**
  * Asynchronous implementation of a [[FileSystemExecutor]].
  * All passed callable jobs are pushed to an unbounded Task queue and are executed in some point in the future by a dedicated single-threaded executor.
  *
  * @param fs underlying filesystem, defaults to standard FileSystem
  */
class AsynchronousFileSystemExecutor(fs: FileSystem = FileSystems.getDefault) extends BlockingFileSystemExecutor(fs) with StrictLogging {
  private val queue = new LinkedBlockingQueue[FileSystemTask]()
  /**
   * One worker thread drains the queue, so tasks run one at a time in the order they were put. A
   * write queued before a delete of the same path always runs first.
   */
  private val ec: ExecutionContextExecutor = ExecutionContext.fromExecutor(Executors.newFixedThreadPool(1, new ThreadFactory {
    override def newThread(r: Runnable): Thread = {
      val t = new Thread(r)
      t.setDaemon(true)
      t
    }
  }))

  /**
   * Returns as soon as the task is queued and never waits for it to run. isEmpty is not queued and
   * may not yet see pending tasks.
   */
  override def write(path: String, content: String, append: Boolean): Unit = {
    queue.put(WriteTask(path, content, append))
  }

  override def deleteDirectory(path: String, recursive: Boolean): Unit = {
    queue.put(DeleteDirectoryTask(path, recursive))
  }

  override def deleteFile(path: String): Unit = {
    queue.put(DeleteFileTask(path))
  }

  /**
   * Calls the blocking parent methods; calling the overrides here would only queue the task again.
   */
  private def execute(task: FileSystemTask): Unit = task match {
    case WriteTask(path, content, append) => super.write(path, content, append)
    case DeleteDirectoryTask(path, recursive) => super.deleteDirectory(path, recursive)
    case DeleteFileTask(path) => super.deleteFile(path)
  }

  private def onExecutionFailure(task: FileSystemTask, failure: Throwable): Unit = task match {
    case WriteTask(path, content, append) =>
      // A 500-character content logs its first 200 characters followed by "...".
      val slicedContent = if (content.length > 200) content.take(200) + "..." else content
      logger.error(s"failed to flush content to path:= '$path', content:= '$slicedContent', append:= '$append'", failure)
    case DeleteDirectoryTask(path, recursive) => logger.error(s"failed to delete directory path:= '$path', recursive:= '$recursive'", failure)
    case DeleteFileTask(path) => logger.error(s"failed to delete file path:= '$path'", failure)

  }

  private def contentWriteLoop(): Runnable = new Runnable() {
    override def run(): Unit = {
      while (true) {
        val task: FileSystemTask = queue.take()
        // Try captures non-fatal throwables only; such a failure is logged and the loop goes on to
        // the next task.
        Try(execute(task))
          .failed.foreach(onExecutionFailure(task, _))
      }
    }
  }

  // Started once at construction; the loop never returns, so it holds the pool's only thread.
  ec.execute(contentWriteLoop())
}

object AsynchronousFileSystemExecutor {

  private sealed trait FileSystemTask {
    def path: String
  }

  /**
    * An async task to delete a directory
    *
    * @param path      directory path
    * @param recursive should delete children as well
    */
  private case class DeleteDirectoryTask(path: String, recursive: Boolean) extends FileSystemTask

  /**
    * An async task to delete a file
    *
    * @param path target file path
    */
  private case class DeleteFileTask(path: String) extends FileSystemTask

  /**
    * An async IO job to write content to a file
    *
    * @param path    target file path
    * @param content content to append/write
    * @param append  should append to the end of the file or just override it
    */
  private case class WriteTask(path: String,
                               content: String,
                               append: Boolean) extends FileSystemTask

}
