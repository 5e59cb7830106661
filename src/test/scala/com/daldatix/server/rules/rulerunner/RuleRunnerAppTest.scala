package com.daldatix.server.rules.rulerunner

import java.io.{ ByteArrayOutputStream, PrintStream }
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

/** Each command of the rule runner, run through its main as a user runs it, on the files under src/test/resources/rulerunner. */
class RuleRunnerAppTest {
  private val Dir = "src/test/resources/rulerunner"

  private def runApp(args: String*): String = {
    val out = new ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(new PrintStream(out, true, "UTF-8"))
    try RuleRunnerApp.main((args :+ "--no-color").toArray) finally System.setOut(stdout)
    out.toString("UTF-8")
  }

  @Test
  def compileRunsTheSourceOnTheInputAndReportsCompileErrors(): Unit = {
    val output = runApp("compile", s"$Dir/ZombieRule.scala", "--input", s"$Dir/zombies.yaml")
    assertTrue(output, output.contains("Name: my_zombie_rule"))
    assertTrue(output, output.contains("Evaluation of device 'fw2': No issue."))
    assertTrue(output, output.contains("Evaluation of device 'fw1': Issue.") && output.contains("Description: 30 zombie processes."))

    val broken = Files.createTempFile("broken-rule", ".scala")
    Files.write(broken, "class BrokenRule extends com.daldatix.server.rules.library.PerDeviceRule { val x: Int = \"a\" }".getBytes)
    val error = runApp("compile", broken.toString)
    assertTrue(error, error.contains("Error while executing rule runner") && error.contains("type mismatch"))
  }

  @Test
  def compileRunsYamlRulesWithTheirThresholdDirectionAndComparison(): Unit = {
    // Below the threshold for the whole time frame: fw2's samples of 60 and 70 keep it out.
    val low = runApp("compile", s"$Dir/LowMemoryRule.yaml", "--input", s"$Dir/memory.yaml")
    assertTrue(low, low.contains("Evaluation of device 'fw1': Issue.") && low.contains("Evaluation of device 'fw2': No issue."))
    // ">=" in a metrics condition is at least, not "greater than" followed by a stray "=".
    val half = runApp("compile", s"$Dir/HalfMemoryRule.yaml", "--input", s"$Dir/memory.yaml")
    assertTrue(half, half.contains("Evaluation of device 'fw1': No issue.") && half.contains("Evaluation of device 'fw2': Issue."))
  }

  @Test
  def runEvaluatesACoreRuleOnTheInput(): Unit = {
    val output = runApp("run", "high_zombie_tasks_count", s"$Dir/zombies.yaml")
    assertTrue(output, output.contains("Evaluation of device 'fw2': No issue."))
    assertTrue(output, output.contains("The number of zombie processes is 30, above the threshold of 20."))
    assertTrue(runApp("run", "no_such_rule", s"$Dir/zombies.yaml").contains("No core rule named: no_such_rule"))
    // A kernel table named appi_connections gets its own text, not that of the broader "connections" table.
    val kernel = runApp("run", "chkp_firewall_kernel_table_limit_no_vsx", s"$Dir/kernel-tables.yaml")
    assertTrue(kernel, kernel.contains("900 entries in use vs a limit of 1000. This table is used for URL Filtering. Review sk95588."))
  }

  @Test
  def displayShowsACoreRule(): Unit = {
    val output = runApp("display", "high_zombie_tasks_count")
    assertTrue(output, output.contains("Friendly name: High number of zombie processes"))
    assertTrue(output, output.contains("Name: High_Threshold_of_Zombie_Count") && output.contains("Default: 20.0"))
  }
}
