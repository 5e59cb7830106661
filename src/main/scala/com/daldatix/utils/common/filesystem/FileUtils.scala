package com.daldatix.utils.common.filesystem

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}

import scala.collection.JavaConverters._
import scala.util.Try

object FileUtils {

  /**
   * Creates the directory name under parent, with any missing parents; an existing one is kept.
   */
  def mkdir(parent: String, name: String): Path = Files.createDirectories(Paths.get(parent, name))

  /**
   * The entries directly in the directory, files and directories alike.
   */
  def listFiles(directory: Path): Seq[Path] = {
    val stream = Files.list(directory)
    try stream.iterator().asScala.toList finally stream.close()
  }

  def countFiles(directory: Path): Long = {
    val stream = Files.list(directory)
    try stream.count() finally stream.close()
  }

  /**
   * Parses, with their UTF-8 contents, the regular files under the directory (at any depth)
   * that pass the filter.
   */
  def walkFileTreeAndParse[A](directory: String)(parse: (Path, String) => A)(filter: Path => Boolean): Set[A] = {
    val stream = Files.walk(Paths.get(directory))
    try {
      stream.iterator().asScala
        .filter(path => Files.isRegularFile(path) && filter(path))
        .map(path => parse(path, new String(Files.readAllBytes(path), StandardCharsets.UTF_8)))
        .toSet
    } finally stream.close()
  }

  /**
   * The bytes of a resource on the classpath.
   */
  def readAllBytes(resourcePath: String): Try[Array[Byte]] = Try {
    val stream = Option(getClass.getClassLoader.getResourceAsStream(resourcePath))
      .getOrElse(throw new java.io.FileNotFoundException(s"Resource not found: $resourcePath"))
    try stream.readAllBytes() finally stream.close()
  }
}
