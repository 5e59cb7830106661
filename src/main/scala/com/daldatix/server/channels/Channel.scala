/*
 * Models a channel with an optional id, name, type and a parameter map, plus scalikejdbc mappings
 * that build ChannelParameter and BaseChannel values from result sets through syntax-provider
 * result names.
 */
package com.daldatix.server.channels

import scalikejdbc._
import scalikejdbc.TypeBinder.string

trait Channel {
  val id: Option[String]
  val name: String
  val channelType: String
  val params: Map[ChannelParameterKey, String]

  /**
   * The default accepts every channel.
   */
  def validate(): Boolean = true
}

case class ChannelParameterKey(name: String, encrypted: Boolean = false) {
  /**
   * Keys are equal when their names match ignoring case, whatever their encrypted flag, so "Url"
   * and "URL" share one map entry.
   */
  override def equals(o: Any) = o match {
    case that: ChannelParameterKey => that.name.equalsIgnoreCase(this.name)
    case _ => false
  }

  /**
   * Upper-casing before hashing keeps hashCode consistent with the case-insensitive equals.
   */
  override def hashCode() = name.toUpperCase.hashCode()
}

object ChannelParameterKey {
  implicit def channelParameterKeyToString(key: ChannelParameterKey): String = key.name
}

case class ChannelParameter(id: Option[Long], channelId: String, key: String, value: String, encrypted: Boolean = false)

object ChannelParameter extends  SQLSyntaxSupport[ChannelParameter] {
  override val tableName = "channel_parameter"

  def apply(p: SyntaxProvider[ChannelParameter])(rs: WrappedResultSet): ChannelParameter = apply(p.resultName)(rs)
  def apply(ch: ResultName[ChannelParameter])(rs: WrappedResultSet) = new ChannelParameter(
    rs.longOpt(ch.field("id")),
    rs.string(ch.field("channelId")),
    rs.string(ch.field("key")),
    rs.string(ch.field("value")),
    rs.boolean(ch.field("encrypted")))

  /**
   * Gives None when the id column is null, as on an unmatched outer-join row; otherwise it maps
   * the full row.
   */
  def opt(m: SyntaxProvider[ChannelParameter])(rs: WrappedResultSet): Option[ChannelParameter] = {
    rs.stringOpt(m.resultName.field("id")).map(_ ⇒ apply(m)(rs))
  }
}

/**
  * Represents a channel.
  *
  * @param id   channel ID
  * @param name channel name
  */
case class BaseChannel(id: Option[String], name: String, channelType: String, params: Map[ChannelParameterKey, String] = Map()) extends Channel

object BaseChannel extends SQLSyntaxSupport[BaseChannel] {
  override val tableName = "channel"
  /**
   * Only these three columns are mapped, so apply leaves params as the empty default map.
   */
  override val columns = Seq("id", "name", "type")

  def apply(p: SyntaxProvider[BaseChannel])(rs: WrappedResultSet): BaseChannel = apply(p.resultName)(rs)
  def apply(ch: ResultName[BaseChannel])(rs: WrappedResultSet) = new BaseChannel(
    rs.stringOpt(ch.field("id")),
    rs.string(ch.field("name")),
    rs.string(ch.column("type")))
}

trait ChannelParameters {
  val parameters: Map[String, String]
}
