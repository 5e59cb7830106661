package com.daldatix.utils.common.boot.config

import com.typesafe.config.Config

import scala.collection.JavaConverters._
import scala.concurrent.duration._

/**
 * Typed access to a Typesafe [[Config]]. Every getter throws when the path is missing, except
 * getOptional.
 */
class TypesafeConfiguration private (private val underlying: Config) {

  def has(path: String): Boolean = underlying.hasPath(path)

  def get[A](path: String)(implicit loader: ConfigLoader[A]): A = loader.load(underlying, path)

  /**
   * None when the path is missing; a present value of the wrong type still throws.
   */
  def getOptional[A](path: String)(implicit loader: ConfigLoader[A]): Option[A] =
    if (has(path)) Some(get[A](path)) else None

  def getString(path: String): String = underlying.getString(path)

  def getInt(path: String): Int = underlying.getInt(path)

  def getLong(path: String): Long = underlying.getLong(path)

  def getBoolean(path: String): Boolean = underlying.getBoolean(path)

  /**
   * Reads values such as "5 minutes"; a plain number is taken as milliseconds.
   */
  def getDuration(path: String): FiniteDuration = underlying.getDuration(path).toNanos.nanos.toCoarsest

  def getConfig(path: String): TypesafeConfiguration = TypesafeConfiguration(underlying.getConfig(path))

  def getConfigSeq(path: String): Seq[TypesafeConfiguration] =
    underlying.getConfigList(path).asScala.map(TypesafeConfiguration(_)).toList
}

object TypesafeConfiguration {
  def apply(config: Config): TypesafeConfiguration = new TypesafeConfiguration(config)

  def toUnderlyingConfig(configuration: TypesafeConfiguration): Config = configuration.underlying
}
