/*
 * Reads a process stream to its end on a pool thread and returns all lines joined by the platform
 * line separator, or the exception that stopped the read.
 */
package com.daldatix.server.utils

import java.io.{BufferedReader, InputStream, InputStreamReader, StringWriter}
import java.util.concurrent.Callable

import com.daldatix.server.utils.CommandExecutorInputReader._

case class CommandExecutorInputReader (inputStream: InputStream) extends Callable[Either[Throwable, String]] {
  override def call(): Either[Throwable, String] = {
    val executionThread = Thread.currentThread
    try {
      val inputReader = new BufferedReader(new InputStreamReader(inputStream))
      val writer = new StringWriter()

      var line = inputReader.readLine()
      // An interrupted thread stops the loop early, and the lines read so far are still returned
      // as a Right.
      while (line != null && !executionThread.isInterrupted) {
        writer.append(line)
        // Every line, the last included, gets a trailing separator: lines "a" and "b" give
        // "a\nb\n" where the separator is "\n".
        writer.append(DELIMITER)
        line = inputReader.readLine()
      }

      inputReader.close()

      Right(writer.toString)
    }
    catch {
      case ex: Exception =>
        try {
          // Closing here is best effort: a failure to close is swallowed so the first exception is
          // the one returned.
          inputStream.close()
        }
        catch {
          case _: Exception =>
        }
        Left(ex)
    }
  }
}

object CommandExecutorInputReader {

  val DELIMITER = getDelimiter()

  private def getDelimiter(): String = {
    try {
      System.getProperty("line.separator")
    }
    catch {
      case ex: Exception => "\n"
    }
  }
}
