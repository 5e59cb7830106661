/*
 * Gives ConfigLoader instances for String, Int, Boolean, Double and a list of strings, each a
 * function passed to apply that reads the path from a Typesafe Config. Because they are implicit,
 * get and getOptional find them for these types.
 */
package com.daldatix.utils.common.boot.config

import com.typesafe.config.Config

import scala.collection.JavaConverters._

/**
 * Reads a value of type A at a path, for [[TypesafeConfiguration.get]] and getOptional.
 */
trait ConfigLoader[A] {
  def load(config: Config, path: String): A
}

object ConfigLoader {
  private def apply[A](f: (Config, String) => A): ConfigLoader[A] = new ConfigLoader[A] {
    override def load(config: Config, path: String): A = f(config, path)
  }

  implicit val stringLoader: ConfigLoader[String] = ConfigLoader(_.getString(_))
  implicit val intLoader: ConfigLoader[Int] = ConfigLoader(_.getInt(_))
  implicit val booleanLoader: ConfigLoader[Boolean] = ConfigLoader(_.getBoolean(_))
  implicit val doubleLoader: ConfigLoader[Double] = ConfigLoader(_.getDouble(_))
  /**
   * The Java string list is turned into an immutable Scala List.
   */
  implicit val stringSeqLoader: ConfigLoader[Seq[String]] = ConfigLoader(_.getStringList(_).asScala.toList)
}
