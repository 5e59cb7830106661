package com.daldatix.server.utils

import java.util.concurrent.{ExecutorService, Executors, TimeUnit, TimeoutException}

import com.daldatix.server.utils.ShellCommandExecutor._
import com.typesafe.scalalogging.StrictLogging

class ShellCommandExecutor extends StrictLogging {

  private val executor: ExecutorService = Executors.newCachedThreadPool()

  /**
    * Use this method to execute a command.
    *
    * @param command sequence of strings representing the command to execute.
    * @param timeout maximum time to wait for the command, in seconds.
    * @return Some(output): string representing the command output if the command has been successfully executed.
    *         Otherwise, None will be returned.
    */
  def execute(command: Seq[String], timeout: Long = DefaultTimeout): Option[String] = {
    try {
      val output = unsafeExecute(command, timeout)
      Some(output)
    }
    catch {
      case tex: TimeoutException =>
        logger.error("Command execution Timeout", tex)
        None
      case ex: Exception =>
        logger.error("Unexpected error occurred during command execution: ", ex)
        None
    }
  }

  /**
    * Use this method to execute a command.
    *
    * @param command sequence of strings representing the command to execute.
    * @param timeout maximum time to wait for the command, in seconds.
    * @throws TimeoutException if command execution took longer than the given timeout.
    * @throws RuntimeException if command failed to execute.
    * @return string representing the command output
    */
  @throws[TimeoutException]
  @throws[RuntimeException]
  def unsafeExecute(command: Seq[String], timeout: Long = DefaultTimeout): String = {
    val p = Runtime.getRuntime.exec(command.toArray)

    // Both stdout and stderr are drained on separate threads while waitFor runs, so a process that
    // fills one pipe buffer cannot stall.
    val inputStream = executor.submit(CommandExecutorInputReader(p.getInputStream))
    val errorStream = executor.submit(CommandExecutorInputReader(p.getErrorStream))

    // The timeout is in seconds; false means the process was still running when it expired.
    val completed = p.waitFor(timeout, TimeUnit.SECONDS)

    // On timeout both reader tasks are cancelled with interruption before the TimeoutException is
    // thrown.
    if (!completed) {
      p.destroyForcibly()
      inputStream.cancel(true)
      errorStream.cancel(true)
      throw new TimeoutException(s"Command execution timeout: '${command}'.")
    }

    val exitCode = p.exitValue()
    // Exit code 0 selects stdout, any other code selects stderr, and the other stream's result is
    // dropped; get() blocks until that reader finishes.
    val execResult = if (ExitOK == exitCode) inputStream.get() else errorStream.get()
    execResult match {
      case Left(throwable) =>
        throw throwable
      case Right(answer) =>
        // A non-zero exit whose stderr was read becomes a RuntimeException that carries the stderr
        // text.
        if (ExitOK == exitCode) answer
        else throw new RuntimeException(s"Failed to execute command: '${command}', ExitCode: ${exitCode}, Error: '${answer}'")
    }
  }
}

object ShellCommandExecutor {
  val DefaultTimeout = 30L
  val ExitOK = 0

  val BASH = "/bin/bash"
  val C_ARG = "-c"
}
