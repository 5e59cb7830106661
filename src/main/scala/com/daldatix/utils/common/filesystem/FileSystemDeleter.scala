/*
 * Deletes files and directories on a java.nio FileSystem and tests whether a directory exists
 * without entries. BlockingFileDeleter runs each call on the caller's thread; recursive deletion
 * walks the tree and removes children before parents.
 */
package com.daldatix.utils.common.filesystem

import java.nio.file.{DirectoryNotEmptyException, FileSystem, FileSystems, Files}
import java.util.Comparator

import scala.collection.JavaConverters._

trait FileSystemDeleter {

  @throws[DirectoryNotEmptyException]
  def deleteDirectory(path: String, recursive: Boolean): Unit

  def deleteFile(path: String): Unit

  /**
    * Check if a given path is empty (has no files/subdirectories)
    * @param path path to check
    * @return whether the path is empty
    */
  def isEmpty(path: String): Boolean
}

class BlockingFileDeleter(fs: FileSystem = FileSystems.getDefault) extends FileSystemDeleter {

  @throws[DirectoryNotEmptyException]
  override def deleteDirectory(path: String, recursive: Boolean): Unit =
    if (recursive) {
      val walk = Files.walk(fs.getPath(path))
      try {
        // Reverse order sorts each child before its parent, e.g. /a/b/c, /a/b, /a, so each
        // directory is already empty when it is deleted.
        walk
          .sorted(Comparator.reverseOrder[java.nio.file.Path])
          .iterator()
          .asScala
          .foreach(Files.delete)
      } finally walk.close()
    }
    else {
      deleteFile(path)
    }

  override def deleteFile(path: String): Unit = {
    Files.delete(fs.getPath(path))
  }

  override def isEmpty(path: String): Boolean = {
    val directory = fs.getPath(path)
    // A missing path counts as not empty.
    Files.exists(directory) && FileUtils.countFiles(directory) == 0
  }
}
