/*
 * Stores channels and their key/value parameters in PostgreSQL through ScalikeJDBC. Encrypted
 * parameter values go to SecureDb, and the parameter table keeps only the id that setPassword
 * returns. Every write saves the channel row and then calls resetChannelParameters, which removes
 * the old stored passwords and parameter rows and batch-inserts the channel's current map. Every
 * read goes through selectChannels, which left-joins parameters onto channels, groups them per
 * channel and turns encrypted values back into passwords. All methods use the caller's implicit
 * session, or AutoSession when none is given.
 */
package com.daldatix.server.channels.dao

import java.util.UUID

import com.daldatix.server.channels.{ BaseChannel, Channel, ChannelParameter, ChannelParameterKey }
import com.daldatix.server.db.PostgresqlExtensions
import com.daldatix.server.secure.SecureDb
import scalikejdbc._

trait ChannelsDao {
  def createChannel(channel: Channel)(implicit session: DBSession = AutoSession): Option[Channel]

  def update(channel: Channel)(implicit session: DBSession = AutoSession): Channel

  def updateByUid(channelId: String, channel: Channel)(implicit session: DBSession = AutoSession): Channel

  def delete(channel: Channel)(implicit session: DBSession = AutoSession): Unit

  def findChannelById(channelId: String)(implicit session: DBSession = AutoSession): Option[Channel]

  def findChannelsByType(channelType: String)(implicit session: DBSession = AutoSession): Seq[Channel]

  def findChannels()(implicit session: DBSession = AutoSession): Seq[Channel]
}

class DefaultChannelsDao(secureDb: SecureDb) extends ChannelsDao with PostgresqlExtensions {

  override def findChannelById(channelId: String)(implicit session: DBSession = AutoSession): Option[Channel] =
    // A malformed id makes UUID.fromString throw IllegalArgumentException before any query runs; a
    // well-formed id with no matching row gives None.
    selectChannels(condition = _.where.eq(c.field("id"), UUID.fromString(channelId))).single.apply()

  override def findChannelsByType(channelType: String)(implicit session: DBSession = AutoSession): Seq[Channel] =
    selectChannels(condition = _.where.eq(c.column("type"), channelType)).list.apply()

  override def findChannels()(implicit session: DBSession = AutoSession): Seq[Channel] =
    selectChannels().list.apply()

  override def createChannel(channel: Channel)(implicit session: DBSession = AutoSession): Option[Channel] = {
    // The id is generated here rather than by the database, so the same value can key the
    // parameter rows and the re-read at the end.
    val channelId = UUID.randomUUID()
    sql"INSERT INTO channel (id, name, type) VALUES ($channelId, ${channel.name}, ${channel.channelType})".update.apply()
    resetChannelParameters(channelId.toString, channel)

    findChannelById(channelId.toString)
  }

  override def update(channel: Channel)(implicit session: DBSession = AutoSession): Channel = {
    // A channel without an id fails here with IllegalArgumentException.
    require(channel.id.isDefined)
    updateByUid(channel.id.get, channel)
  }

  override def updateByUid(channelId: String, channel: Channel)(implicit session: DBSession = AutoSession): Channel = {
    val channelUid = UUID.fromString(channelId)
    sql"""UPDATE channel SET name=${channel.name}, type=${channel.channelType}
         WHERE id=$channelUid """.update.apply()
    resetChannelParameters(channelId, channel)
    // Returns the argument as passed, not a fresh read, so its id field is whatever the caller
    // supplied.
    channel
  }

  override def delete(channel: Channel)(implicit session: DBSession = AutoSession): Unit =
    {
      require(channel.id.isDefined)
      val channelUid = UUID.fromString(channel.id.get)

      //delete channel passwords from securedb
      val secureParamPassKeys = withSQL {
        select(ChannelParameter.column.field("value"))
          .from(ChannelParameter as cp)
          .where.eq(cp.field("encrypted"), true)
          .and.eq(cp.field("channelId"), channelUid)
      }.map(_.string(1)).list.apply()

      // Password keys are read from the parameter rows before those rows are deleted below;
      // reversing the order would leave the passwords orphaned in SecureDb.
      secureParamPassKeys.foreach(passKey => secureDb.removePassword(passKey))

      withSQL {
        deleteFrom(ChannelParameter)
          .where.eq(ChannelParameter.column.field("channelId"), channelUid)
      }.update.apply()

      // The channel row is removed last, after the rows that reference it.
      sql"""DELETE
          FROM channel
          WHERE id=$channelUid """.update.apply()
    }

  private def resetChannelParameters(channelId: String, channel: Channel)(implicit session: DBSession) = {
    val channelUUID = UUID.fromString(channelId)

    //delete channel passwords from securedb
    withSQL {
      select(ChannelParameter.column.field("value"))
        .from(ChannelParameter as cp)
        .where.eq(cp.field("encrypted"), true)
        .and.eq(cp.field("channelId"), channelUUID)
    }.map(_.string(1)).list.apply()
      .foreach(passKey => secureDb.removePassword(passKey))

    withSQL {
      deleteFrom(ChannelParameter)
        .where.eq(ChannelParameter.column.field("channelId"), channelUUID)
    }.update.apply()

    // Each entry becomes a positional row matching the four placeholders in order; e.g. an
    // encrypted key "pass" with value "x" becomes (channelUUID, "pass", id returned by SecureDb,
    // true), so "x" itself never reaches the table.
    val channelParamsBatch = channel.params.map {
      case (key, value) =>
        val paramValue = if (key.encrypted) {
          //save the password in secure db
          secureDb.setPassword(value).id
        } else value

        Seq(channelUUID, key.name, paramValue, key.encrypted)
    }.toSeq

    withSQL {
      insert.into(ChannelParameter).namedValues(
        ChannelParameter.column.field("channelId") -> sqls.?,
        ChannelParameter.column.field("key") -> sqls.?,
        ChannelParameter.column.field("value") -> sqls.?,
        ChannelParameter.column.field("encrypted") -> sqls.?)
    }.batch(channelParamsBatch: _*).apply()
  }

  private def processParameters(parameters: Seq[ChannelParameter])(implicit session: DBSession) =
    {
      parameters.map(parameter => {
        if (!parameter.encrypted)
          ChannelParameterKey(parameter.key) -> parameter.value
        else
          // For encrypted rows the stored value is a SecureDb id, and a missing password throws
          // IllegalStateException, failing the whole read.
          ChannelParameterKey(parameter.key, encrypted = true) -> secureDb.getPassword(parameter.value).getOrElse(throw new IllegalStateException(s"Can't find key ${parameter.key} in securedb"))
      }).toMap
    }

  /**
   * Both builder functions default to identity, so findChannels runs the bare join with no WHERE
   * clause.
   */
  private def selectChannels(
    additionalJoin: SelectSQLBuilder[BaseChannel] => SelectSQLBuilder[BaseChannel] = identity,
    condition: SelectSQLBuilder[BaseChannel] => SQLBuilder[BaseChannel] = identity)(implicit session: DBSession) = {

    val baseJoin = select.from[BaseChannel](BaseChannel as c)
      .leftJoin(ChannelParameter as cp).on(c.field("id"), cp.field("channelId"))

    val sqlWithCondition = condition(additionalJoin(baseJoin)).toSQLSyntax

    sql"""${sqlWithCondition}"""
      .one(BaseChannel(c))
      .toMany(ChannelParameter.opt(cp))
      .map {
        (channel, parameters) =>
          channel.copy(params = processParameters(parameters))
      }
  }

  /**
   * These aliases are shared by every query builder above; cp is aliased explicitly as "cp" so the
   * joined columns can be told apart.
   */
  val (c, cp) = (BaseChannel.syntax, ChannelParameter.syntax("cp"))

}
