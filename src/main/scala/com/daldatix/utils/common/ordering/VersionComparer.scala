package com.daldatix.utils.common.ordering

import com.daldatix.utils.common.StringHelper

import scala.util.{Failure, Success, Try}

/**
  * Compares two version strings in the form of X.Y.Z
  */
object VersionComparer extends Ordering[String] {

  /**
    * Will check the given version string for any errors.
    * Errors include:
    * * Empty string
    * * Negative integers
    * * Non-integers
    *
    * @param versionString The string to check
    * @return Success if version string is valid. Failure with exception otherwise.
    */
  def checkVersionStringForErrors(versionString: String): Try[Unit] = {
    if (versionString.isEmpty) {
      return Failure(new IllegalArgumentException("Empty strings not allowed in version comparison"))
    }

    try {
      val splitted = StringHelper.splitString(versionString, ".").map(_.toInt)

      if (splitted.exists(_ < 0)) {
        return Failure(new IllegalArgumentException("Negative integers not allowed in version string"))
      }

    } catch {
      // toInt also fails on parts too large for an Int, not only on non-digits.
      case e: NumberFormatException => return Failure(e)
    }

    Success(Unit)
  }

  /**
    * Compares the two given version strings in the form of X.Y.Z
    * 
    * @param x Left hand side
    * @param y Right hand side
    * @throws IllegalArgumentException In case of an error with one of the strings
    * @return Negative number if x is smaller than y, zero if equal and positive if x is greater than y
    */
  @throws[IllegalArgumentException]
  override def compare(x: String, y: String): Int = {
    (for {
      // When both strings are invalid, only x's error is thrown.
      _ <- VersionComparer.checkVersionStringForErrors(x)
      _ <- VersionComparer.checkVersionStringForErrors(y)
      xSplitted = StringHelper.splitString(x, ".").map(_.toInt)
      // A shorter version is padded with zeros, so "1.2" equals "1.2.0"; the first differing part
      // decides the result, e.g. "1.10" > "1.9".
      ySplitted = StringHelper.splitString(y, ".").map(_.toInt)
    } yield xSplitted.zipAll(ySplitted, 0, 0)
      .find { case (xPart, yPart) => xPart != yPart }
      .fold(0) { case (xPart, yPart) => xPart.compareTo(yPart) }) match {
      case Success(result) => result
      // NumberFormatException extends IllegalArgumentException, so every failure here fits the
      // declared throw.
      case Failure(e) => throw e
    }
  }
}
