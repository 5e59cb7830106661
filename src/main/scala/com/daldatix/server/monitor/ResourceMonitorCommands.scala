/*
 * Gathers host resource readings for the server monitor. CPU load comes from the JVM's
 * operating-system bean. Memory usage and the DNS and NTP checks come from bash commands run
 * through ShellCommandExecutor. Disk figures come from the filesystem that holds a temporary file.
 * The two disk methods share calcDiskUsage, which creates and deletes a fresh temp file on each
 * call.
 */
package com.daldatix.server.monitor

import java.io.File
import java.lang.management.ManagementFactory

import com.daldatix.server.utils.ShellCommandExecutor
import com.sun.management.OperatingSystemMXBean

/**
 * Contains all the shells commands.
 */
class ResourceMonitorCommands {

  import ResourceMonitorCommands._

  private val operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean().asInstanceOf[OperatingSystemMXBean]
  private val shellCommandExecutor = new ShellCommandExecutor

  private val bytesToGB = 1024 * 1024 * 1024

  def cpuLoad(): Double = {

    // The bean reports a 0–1 fraction, which is scaled to a percentage, so 0.25 becomes 25.0.
    operatingSystemMXBean.getProcessCpuLoad * 100d
  }

  def memoryUsage(): Double = {

    // On any non-Linux system no command runs and a fixed 1.0 is returned.
    if (System.getProperty("os.name").startsWith("Linux")) {

      // When free prints a line containing "available", the Mem: line gives 100 -
      // available/total*100, so total 8000 with 2000 available gives 75. Otherwise the third line
      // gives used/(used+free)*100.
      val command = Seq(ShellCommandExecutor.BASH, ShellCommandExecutor.C_ARG, "free | awk '/available/{a=1} a!=1 && FNR == 3 {print $3/($3+$4)*100} a && /Mem:/ {print 100 - $7/$2*100}'")
      val output = shellCommandExecutor unsafeExecute command // Double result represent as a String
      output.toDouble
    } else 1.0
  }

  // A utility method that calculates the disk usage according to a calculation function.
  private def calcDiskUsage(calcFunction: (Double, Double) => Double): Double = {
    var tempFile: File = null
    try {
      // The file goes in the default temp directory, so both figures describe that filesystem.
      tempFile = File.createTempFile(TempFileName, TempFileSuffix)

      val freeSpace: Double = tempFile.getUsableSpace
      val totalSpace: Double = tempFile.getTotalSpace

      calcFunction(freeSpace, totalSpace)
    } finally {
      // Cleanup sits in finally, so the file is removed even if calcFunction throws.
      if (tempFile != null && tempFile.exists()) tempFile.delete()
    }
  }

  def diskUsagePercentage(): Double = {

    // With 25 GB usable of 100 GB total, this gives (1 - 0.25) * 100 = 75.0.
    calcDiskUsage { (freeSpace: Double, totalSpace: Double) =>
      (1 - (freeSpace / totalSpace)) * 100d
    }
  }

  def availableDiskGb(): Double = {

    calcDiskUsage { (freeSpace: Double, _: Double) =>
      // 2147483648 free bytes divided by 1073741824 gives 2.0.
      freeSpace / bytesToGB
    }
  }

  // Checks if the network DNS configuration is valid.
  def isDNSConfigured(): Boolean = {

    val command = Seq(ShellCommandExecutor.BASH, ShellCommandExecutor.C_ARG, "dig monitor.example | grep '^monitor.example'")
    val output = shellCommandExecutor unsafeExecute command

    IP_Pattern.findFirstIn(output).isDefined
  }

  // More lines than the headers of `ntpq -p` means at least one peer is listed.
  def isNTPConfigured(): Boolean = {
    val command = Seq(ShellCommandExecutor.BASH, ShellCommandExecutor.C_ARG, "ntpq -p")
    val output = shellCommandExecutor unsafeExecute command

    output.split("\\r?\\n").length > 2
  }
}

object ResourceMonitorCommands {

  val IP_Pattern = "([0-9]{1,3}\\.){3}[0-9]{1,3}".r

  val TempFileName = "resmon"
  val TempFileSuffix = ".tmp"
}
