/*
 * Writes text as UTF-8 to a path, making missing parent directories first, then appending or
 * replacing the content; the companion object forwards each call to one writer on the default file
 * system, built on first use.
 */
package com.daldatix.utils.common.filesystem

import java.nio.charset.StandardCharsets
import java.nio.file.{FileSystem, FileSystems, Files, StandardOpenOption}

trait FileSystemWriter {
  def write(path: String, content: String, append: Boolean = false): Unit
}

class BlockingFileWriter(fs: FileSystem = FileSystems.getDefault) extends FileSystemWriter {
  override def write(path: String, content: String, append: Boolean): Unit = {
    val p = fs.getPath(path)
    // A bare file name has no parent, so no directories are created for it.
    if (p.getParent != null) Files.createDirectories(p.getParent)
    val bytes = content.getBytes(StandardCharsets.UTF_8)
    // CREATE with APPEND makes a missing file; the no-option write creates or truncates it.
    if (append) Files.write(p, bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND) else Files.write(p, bytes)
  }
}

object BlockingFileWriter extends FileSystemWriter {
  private lazy val instance = new BlockingFileWriter

  override def write(path: String, content: String, append: Boolean): Unit = instance.write(path, content, append)
}
