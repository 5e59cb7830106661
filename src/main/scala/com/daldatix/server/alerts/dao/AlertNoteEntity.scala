/*
 * Holds one alert note read from the alert_note table and defines how notes sort. The companion
 * builds notes from a WrappedResultSet using a syntax provider's result names, with opt for rows
 * where the note columns may be absent.
 */
package com.daldatix.server.alerts.dao

import scalikejdbc._

case class AlertNoteEntity(alertId: String,
                           text: String,
                           timestamp: Long,
                           userId: Option[String],
                           position: Option[Int],
                           id: String) 
    extends Ordered[AlertNoteEntity] {
  import scala.math.Ordered.orderingToOrdered
  
  // Order by position when both notes have one; notes with a position come first, the rest by timestamp
  override def compare(that: AlertNoteEntity): Int = (position, that.position) match {
    case (Some(p1), Some(p2)) => p1.compareTo(p2)
    case (Some(_), None) => -1
    case (None, Some(_)) => 1
    // Reached only when neither note has a position, since the cases above cover every other
    // pairing.
    case (_, _) => timestamp.compareTo(that.timestamp)
  } 
}
object AlertNoteEntity extends SQLSyntaxSupport[AlertNoteEntity] {

  override val tableName = "alert_note"
  def apply(an: SyntaxProvider[AlertNoteEntity])(rs: WrappedResultSet): AlertNoteEntity =
    apply(an.resultName)(rs)
  def apply(note: ResultName[AlertNoteEntity])(rs: WrappedResultSet) =
    new AlertNoteEntity(
      alertId = rs.string(note.alertId),
      text = rs.string(note.text),
      timestamp = rs.jodaDateTime(note.timestamp).getMillis,
      userId = rs.stringOpt(note.userId),
      position = rs.intOpt(note.position),
      id = rs.string(note.id))
  def opt(m: SyntaxProvider[AlertNoteEntity])(rs: WrappedResultSet): Option[AlertNoteEntity] =
    // A null alertId, as from a left join with no matching note, yields None instead of a note.
    rs.stringOpt(m.resultName.alertId).map(_ => AlertNoteEntity(m)(rs))
}
