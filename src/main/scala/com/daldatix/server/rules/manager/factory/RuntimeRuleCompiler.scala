/*
 * Turns rule source text, or classes in a jar, into PerDeviceRule instances. compile takes the
 * first class name, strips the package line and appends an expression that yields that class. It
 * then evaluates the result with a Scala toolbox. getInstanceByClassName instead loads the named
 * class through a class loader cached per jar path, and getAllClassNames lists a jar's top-level
 * classes. Both paths check that the class is a PerDeviceRule, require a single public no-argument
 * constructor and instantiate it. Failures travel internally as Either messages and surface as
 * RuleCompilationException.
 */
package com.daldatix.server.rules.manager.factory

import java.lang.reflect.Constructor

import com.daldatix.server.rules.Rule
import com.daldatix.server.rules.library._

/**
  * Compiles and instantiates rules written in Scala.
  */
class RuntimeRuleCompiler {
  import RuntimeRuleCompiler._
  import java.net.URL
  import java.net.URLClassLoader
  import java.util.Collections
  import java.util.jar.JarFile

  import scala.collection.JavaConverters._
  import scala.reflect.runtime._
  import scala.tools.reflect.ToolBox
  import scala.tools.reflect.ToolBoxError
  import scala.util.control.NonFatal

  /**
   * The toolbox compiles against this class's class loader, so evaluated rule code can reference
   * PerDeviceRule and the rule library.
   */
  private val tb = universe.runtimeMirror(getClass.getClassLoader).mkToolBox()
  /**
   * Holds one class loader per jar path, created on first use by compileAndGetRuleClass and reused
   * afterwards.
   */
  private val classLoaderByPath = collection.mutable.Map.empty[String, URLClassLoader]

  @throws[RuleCompilationException]
  def compile(ruleCode: String): PerDeviceRule = {
    val className = parseClassName(ruleCode)
    val compilableCode = asCompilableCode(ruleCode, className)
    compileAndInstantiate(compilableCode) match {
      case Right(rule) => rule
      case Left(m) => throw new RuleCompilationException(m)
    }
  }

  @throws[RuleCompilationException]
  def getAllClassNames(path: String): Set[String] = {
    try {
      val jarFile = new JarFile(path)
      try {
        val classEntries = Collections.list(jarFile.entries()).asScala
        // For example com/x/MyRule.class becomes com.x.MyRule, while com/x/MyRule$1.class is
        // dropped.
        classEntries
          .filter(_.getName.endsWith(".class"))
          .filter(classEntry => !classEntry.getName.contains("$")) // ignore inner classes
          .map(classEntry =>
            classEntry.getName.substring(0, classEntry.getName.length - 6).replace('/', '.')) // strip the ".class" suffix and replace slashes
          .toSet
      } finally {
        jarFile.close()
      }
    } catch {
      case NonFatal(e) =>
        throw new RuleCompilationException(s"An error occurred while loading jar $path", e)
    }
  }

  @throws[RuleCompilationException]
  def getInstanceByClassName(className: String, classLoaderPath: String): PerDeviceRule = {
    val result = try {
      (for {
        clazz <- compileAndGetRuleClass(className, classLoaderPath)
        ctr <- getConstructor(clazz).right
        rule <- instantiate(clazz, ctr).right
      } yield rule) match {
        case Right(r) => Right(r)
        case Left(m) => Left(s"Couldn't create rule instance for class $className Cause: $m")
      }
    } catch {
      case e: Exception =>
        throw new RuleCompilationException(s"An unknown error occurred while compiling class name $className", e)
    }

    // Unwrapping happens outside the try, so a Left's message is not rewrapped as an unknown
    // error.
    result match {
      case Right(rule) => rule
      case Left(m) => throw new RuleCompilationException(m)
    }
  }

  private def parseClassName(ruleCode: String) = {
    // Only the first class declaration is used; for "case class MyRule" group 2 yields MyRule.
    val matchIter = CLASS_NAME_REGEX.r.findFirstMatchIn(ruleCode)
    matchIter match {
      case None =>
        throw new RuleCompilationException(s"Failed to parse any class name in the code: $ruleCode")
      //2nd group is the class name, first is the case keyword
      case Some(m) => m.group(2)
    }
  }

  private def asCompilableCode(ruleCode: String, className: String) =
    // The trailing classTag expression makes the evaluated code return the rule's Class; for
    // example a line "package a.b" followed by "class R ..." becomes "class R ..." followed by
    // scala.reflect.classTag[R].runtimeClass.
    s"${ruleCode.replaceFirst(PACKAGE_REGEX, "")}\nscala.reflect.classTag[$className].runtimeClass"

  private def compileAndInstantiate(ruleCode: String): Either[String, PerDeviceRule] = {
    try {
      (for {
        clazz <- compileAndGetRuleClass(ruleCode).right
        ctr <- getConstructor(clazz).right
        rule <- instantiate(clazz, ctr).right
      } yield rule) match {
        case Right(r) => Right(r)
        case Left(m) => Left(s"Couldn't compile rule code. Cause: $m\nCode: $ruleCode")
      }
    } catch {
      // ToolBoxError signals code that failed to parse or type-check.
      case tbE: ToolBoxError =>
        throw new RuleCompilationException(s"Failed to compile rule. Code: $ruleCode", tbE)
      case e: Exception =>
        throw new RuleCompilationException(s"An unknown error occurred while compiling a rule. Code: $ruleCode", e)
    }
  }

  private def compileAndGetRuleClass(ruleCode: String): Either[String, Class[_ <: PerDeviceRule]] = {
    // The cast is unchecked because of erasure, so the isAssignableFrom test below is what
    // actually rejects classes that are not rules.
    val clazz = tb.eval(tb.parse(ruleCode)).asInstanceOf[Class[_ <: PerDeviceRule]]
    if (classOf[PerDeviceRule].isAssignableFrom(clazz))
      Right(clazz)
    else
      Left(s"Compiled class '${clazz.getName}' is not a per-device rule")
  }

  private def compileAndGetRuleClass(className: String, classLoaderPath: String): Either[String, Class[_ <: PerDeviceRule]] = {
    // The URL form jar:file:<path>!/ points the loader at the root of that jar.
    val classLoader = classLoaderByPath.getOrElseUpdate(classLoaderPath, {
      URLClassLoader.newInstance(Array[URL](new URL("jar:file:" + classLoaderPath + "!/")))
    })

    val clazz = classLoader.loadClass(className).asInstanceOf[Class[_ <: PerDeviceRule]]
    if (classOf[PerDeviceRule].isAssignableFrom(clazz))
      Right(clazz)
    else
      Left(s"Compiled class '${clazz.getName}' is not a per-device rule")
  }

  private def getConstructor(clazz: Class[_ <: Rule]): Either[String, Constructor[T]] forSome { type T } = {
    clazz.getConstructors match {
      // getConstructors returns only public constructors, so exactly one public constructor is
      // required.
      case ctrs if ctrs.length == 1 => Right(ctrs.head)
      case ctrs if ctrs.isEmpty => Left(s"No constructors found in the compiled rule '${clazz.getName}'")
      case _ => Left(s"More than one constructor was found in the compiled rule '${clazz.getName}'")
    }
  }

  private def instantiate(clazz: Class[_ <: PerDeviceRule], ctr: Constructor[_]): Either[String, PerDeviceRule] = {
    // That single constructor must take no arguments.
    ctr.getParameterTypes.length match {
      case 0 => Right(ctr.newInstance().asInstanceOf[PerDeviceRule])
      case others => Left(s"Compiled rule '${clazz.getName}' must have an empty constructor (found $others parameters)")
    }
  }
}

object RuntimeRuleCompiler {
  //(?m) is for multi-line regex
  private val CLASS_NAME_REGEX = """(?m)^\s*(case\s*)?class\s*([a-zA-Z0-9_]*)"""
  /**
   * Matches a whole line holding only a package clause; only its first occurrence is removed.
   */
  private val PACKAGE_REGEX = """(?m)^\s*package\s*[a-zA-Z0-9\.]*\s*$"""
}
