package com.daldatix.server.rules.service

import com.daldatix.server.common.ParameterValue
import com.daldatix.server.params.ParameterDefinition.UIType
import com.daldatix.utils.common.DaldatixImplicits._

import scala.reflect._
import scala.util._
import scala.util.control.NonFatal

/**
 * Represents a configuration value type.
 *
 * Can parse and validate the raw user input into a typed configuration value.
 */
sealed trait ConfigurationParameterType {

  /**
   * Parses the input raw value to a ParameterValue representation. Validates that the raw value matches the parameter type.
   * @return A Success with the configuration parameter value if the raw value was parsed successfully, Failure with a meaningful exception otherwise.
   */
  def valueOf(raw: String): Try[ParameterValue] = Try(unsafeValueOf(raw)).recoverWith {
    // Only non-fatal exceptions reach here, since Try rethrows fatal ones. The original error is
    // kept as the cause.
    case e => Failure(new IllegalArgumentException(s"Failed to parse raw value: $raw", e))
  }

  /**
   @throws[IllegalArgumentException] if the value failed to parse
   */
  @throws[IllegalArgumentException]
  protected def unsafeValueOf(raw: String): ParameterValue
}

class ConfigurationParameterTypeFactory {
  def create(uiType: UIType): ConfigurationParameterType = {
    uiType match {
      case UIType.TEXT => Text()
      case UIType.MULTILINE_TEXT => Text(multiLine = true)
      case UIType.BOOLEAN => Boolean
      // LONG shares this type, so the accepted range is that of asLong.
      case UIType.INTEGER | UIType.LONG => Integer
      case UIType.DOUBLE => Decimal
      case UIType.PASSWORD => Password
      case UIType.TIMESPAN => Duration
      case other => throw new IllegalArgumentException(s"Unsupported UI type: $other")
    }
  }
}

/**
 * Supports any text input. If multi-line is allowed, then the input may span multiple lines.
 */
case class Text(multiLine: Boolean = false) extends ConfigurationParameterType {
  override protected def unsafeValueOf(raw: String) = new ParameterValue(raw)
}

/**
 * Supports an integer number as an input.
 */
object Integer extends ConfigurationParameterType {
  override protected def unsafeValueOf(raw: String) = {
    val value = new ParameterValue(raw)

    // inspecting the value should fail parsing if the given raw value was not a number
    value.asLong

    value
  }
}

/**
 * Supports decimal numbers (also integers) as input.
 */
object Decimal extends ConfigurationParameterType {
  override protected def unsafeValueOf(raw: String) = {
    val value = new ParameterValue(raw)

    // inspecting the value should fail parsing if the given raw value was not a number
    value.asDouble

    value
  }
}

/**
 * Restricts the input to a true or false value.
 */
object Boolean extends ConfigurationParameterType {
  override protected def unsafeValueOf(raw: String) = {
    val value = new ParameterValue(raw)

    // The result is discarded; the call only throws when the raw value is not a boolean.
    value.asBoolean

    value
  }
}

/**
 * Duration of time - in java tradition.
 */
object Duration extends ConfigurationParameterType {
  override protected def unsafeValueOf(raw: String) = {
    val value = new ParameterValue(raw)

    // The result is discarded; the call only throws when the raw value is not a time span.
    value.asTimeSpan

    value
  }
}

/**
 * A special input type that hides the input value.
 */
object Password extends ConfigurationParameterType {
  /**
   * No check is made, so any string is accepted.
   */
  override protected def unsafeValueOf(raw: String) = new ParameterValue(raw)
}

/**
 * Restricts the input to one of the predefined options.
 *
 * @param choicesType the configuration type of the available choices
 * @param choices a sequence of predefined options
 */
case class Selection private(choicesType: ConfigurationParameterType, choices: Seq[ParameterValue]) extends ConfigurationParameterType {
  override protected def unsafeValueOf(raw: String) = {
    // valueOf already returns a Failure rather than throwing. The error is rewrapped to name the
    // choice type, and get then throws it out of unsafeValueOf.
    val choice = choicesType.valueOf(raw).recover {
      case NonFatal(e) => throw new IllegalArgumentException(s"Failed to parse choice as type: ${choicesType}", e)
    }.get

    if (!choices.contains(choice)) {
      throw new IllegalArgumentException(s"Choice '$choice' is not one of the available choices: ${choices}")
    }

    // The raw text is stored, not the parsed choice. Membership is still checked against the
    // parsed form.
    new ParameterValue(raw)
  }
}

object Selection {

  import scala.language.implicitConversions

  def apply() = new {
    def text(choices: String*) =
      create(Text(), choices)
    def integer[A: Numeric](choices: A*)(implicit numType:Numeric[A]) =
      // Every numeric type is widened to Long to match the Integer parser.
      create(Integer, choices.map(numType.toLong))
    def decimal[A: Numeric](choices: A*)(implicit numType:Numeric[A]) =
      create(Decimal, choices.map(numType.toDouble))
    def duration(choices: java.time.Duration*) =
      // Durations are stored as milliseconds, so Duration.ofSeconds(2) becomes 2000.
      create(Duration, choices.map(_.toMillis))
    def javaEnum[A <: java.lang.Enum[A] : ClassTag](): Selection = {
      // Names are then sorted alphabetically, so declaration order is lost.
      val choices = classTag[A].runtimeClass.asInstanceOf[Class[A]].getEnumConstants.map(_.name())
      create(Text(), choices)
    }
    def scalaEnum[A <: scala.Enumeration : ClassTag](): Selection = {
      // The enumeration class needs an accessible no-argument constructor, or this call throws.
      val enum = classTag[A].runtimeClass.newInstance().asInstanceOf[Enumeration]
      val choices = enum.values.map(_.toString)
      create(Text(), choices.toSeq)
    }
    private def create[A](choicesType: ConfigurationParameterType, choices: Seq[A])(implicit ord: A => Ordered[A]) =
      // Choices are sorted on their unwrapped values, so the stored order does not depend on
      // argument order. For example, integer(3, 1, 2) stores 1, 2, 3.
      new Selection(choicesType, choices.sortBy(c => c).map(new ParameterValue(_)))
  }

  //TODO: consider adding validation that all choices are of the same type
  def fromStrings(choicesType: ConfigurationParameterType, rawChoices: Seq[String]): Try[Selection] =
    rawChoices.map(choicesType.valueOf).flattenTries().map(choices => new Selection(choicesType, choices))
}
