package com.daldatix.server.db

import java.sql.PreparedStatement
import java.util

import org.postgresql.util.{PGobject, PSQLException}
import scalikejdbc._
import scalikejdbc.interpolation.SQLSyntax
import spray.json.JsValue

import scala.collection.generic.CanBuildFrom

/**
  * this trait contains various extensions to scalikejdbc to work with postgres specific types
  */
trait PostgresqlExtensions {

  implicit val uuidBinderFactory: ParameterBinderFactory[java.util.UUID] = {
    ParameterBinderFactory {
      name => (stmt: PreparedStatement, idx: Int) => stmt.setObject(idx, name)
    }
  }

  implicit val stringMapBinderFactory: ParameterBinderFactory[util.Map[String, String]] = {
    ParameterBinderFactory {
      name => (stmt: PreparedStatement, idx: Int) => stmt.setObject(idx, name)
    }
  }

  implicit val pgObjectBinderFactory: ParameterBinderFactory[PGobject] = {
    ParameterBinderFactory {
      name => (stmt: PreparedStatement, idx: Int) => stmt.setObject(idx, name)
    }
  }

  implicit val jsValueBinderFactory: ParameterBinderFactory[JsValue] = {
    ParameterBinderFactory {
      name => (stmt: PreparedStatement, idx: Int) => {
        val dataObject = new PGobject()
        // Typing the parameter as json makes the server treat the value as json rather than as
        // plain text.
        dataObject.setType("json")
        dataObject.setValue(name.compactPrint)
        stmt.setObject(idx, dataObject)
      }
    }
  }

  def mapAsHstore(aMap: Map[String, String]): String = {
    aMap.map({ case (k, v) =>
      // An empty value is written as a quoted empty string so it is kept as an empty text value.
      // Map("a" -> "", "b" -> "x y") gives a => "",b => "x y".
      hstoreText(k) + " => " + hstoreText(v)
    }).mkString(",")
  }

  private def hstoreText(s: String): String =
    if (s.isEmpty || s.exists(c => c.isWhitespace || ",\"=>\\".contains(c))) "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    else s

  def stringAsJson(value: String): PGobject = {
    val dataObject = new PGobject()
    dataObject.setType("json")
    dataObject.setValue(value)
    dataObject
  }

  /**
    * Runs a piece of code within tx.
    *
    * The whole code block passed will be executed within a single transaction.
    *
    *     withinTx { implicit session =>
    *       // do something in transaction
    *     }
    *
    * @param f execution
    * @param session db session
    * @tparam T return type
    * @return result
    */
  def withinTx[T](f: DBSession => T)(implicit session: DBSession = AutoSession): T = {
    session.tx match {
      // Reusing the caller's transaction makes nested calls commit or roll back together with the
      // outer block.
      case Some(tx) => f(session) // already within tx
      // localTx commits when f returns and rolls back if it throws.
      case _ => DB localTx { session => f(session) }
    }
  }

}

/**
  * This companion object contains various extensions to scalikejdbc to work with postgres specific types
  */
object PostgresqlExtensions {

  implicit class RichInsertSQLBuilder(self: InsertSQLBuilder) {

    def onConflictDoNothing(): InsertSQLBuilder = self.append(sqls"ON CONFLICT DO NOTHING")

    def onConflictDoUpdate(
                            constraintName: String
                          )(
                            columns: SQLSyntax*
                          ): SQL[UpdateOperation, NoExtractor] = {
      // The constraint name is spliced into the SQL text as is, because an identifier cannot be
      // sent as a bound parameter.
      val constraint = SQLSyntax.createUnsafely(constraintName)
      val update = sqls"ON CONFLICT ON CONSTRAINT $constraint DO UPDATE"
      // "excluded" is the row that was proposed for insertion, so columns a and b give "a =
      // excluded.a, b = excluded.b".
      val updateColumns = sqls.csv(columns.map(column => sqls"$column = excluded.$column"): _*)
      new UpdateSQLBuilder(self.append(update).toSQLSyntax).set(updateColumns).toSQL
    }
  }

  /**
   * None.orNull passes a null cause when none is given.
   */
  class DaldatixDataException(private val message: String = "", private val cause: Throwable = None.orNull) extends Exception(message, cause)

  //Translates known PostgreSQL error codes into DaldatixDataException.
  private def handleException[B]: PartialFunction[Throwable, B] = {
    //Couldn't insert one of the rows due to program limit exceeds
    case programLimitExceededException: PSQLException if programLimitExceededException.getSQLState == "54000" => throw new DaldatixDataException("Program limit exceeded error")
    //Couldn't insert one of the rows due to violation of an unique constraint
    case uniqueViolationException: PSQLException if uniqueViolationException.getSQLState == "23505" => throw new DaldatixDataException("Unique key violation")
    // Couldn't insert one of the rows for an unknown reason
    case ex: Exception => throw ex
  }

  implicit class SQLUpdateWithKeyExceptionHandler(self: SQLUpdateWithGeneratedKey) {
    def applyWithErrorHandling()(implicit session: DBSession): Long = try {
      self.apply()
    } catch handleException
  }

  implicit class SQLUpdateExceptionHandler(self: SQLUpdate) {
    def applyWithErrorHandling()(implicit session: DBSession): Int = try {
      self.apply()
    } catch handleException
  }

  implicit class SQLBatchExceptionHandler(self: SQLBatch) {
    def applyWithErrorHandling[C[_]]()(implicit session: DBSession, cbf: CanBuildFrom[Nothing, Int, C[Int]]): C[Int] = try {
      self.apply[C]()
    } catch handleException
  }

}
