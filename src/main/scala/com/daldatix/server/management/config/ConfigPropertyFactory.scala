/*
 * Serves typed configuration values and stores per-device property updates. Reads come from the
 * in-memory `properties` map given at construction, and each typed getter parses the raw string
 * through one shared conversion helper. Writes turn the value into a string and hand it to the
 * DAO. Durations are written as milliseconds, which `getDurationProperty` parses back.
 */
package com.daldatix.server.management.config

import com.daldatix.server.management.config.dao.ConfigPropertyDao
import com.typesafe.scalalogging.StrictLogging
import org.joda.time.format.ISODateTimeFormat
import org.joda.time.{DateTime, Duration}
import scalikejdbc._

import scala.reflect.runtime.universe._

class ConfigPropertyFactory(dao: ConfigPropertyDao, properties: Map[String, String])
  extends StrictLogging {

  /**
   * Yields None when the name is absent. A parse failure becomes a
   * ConfigPropertyConversionException naming the target type: "abc" read as Int gives "Failed to
   * convert x to scala.Int". A null result from the conversion also becomes None.
   */
  private def getProperty[T: TypeTag](propName: String)(typeConversion: (String) => T)
                                     (implicit session: DBSession = AutoSession): Option[T] = {
    properties.get(propName) match {
      case Some(prop) =>
        try {
          Option(typeConversion(prop))
        } catch {
          case e: Exception =>
            val tag = implicitly[TypeTag[T]]
      	    throw new ConfigPropertyConversionException(s"Failed to convert $propName to ${tag.tpe.typeSymbol.fullName}", e)
        }
      case _ => None
    }
  }

  /**
   * An Int, Long, Double or Boolean passed as Any arrives boxed, so the java.lang patterns match
   * it. Any other type, such as a Float, fails with a MatchError before the DAO is reached.
   */
  def setProperty(deviceId: String, propName: String, value: Any)(implicit session: DBSession = AutoSession) = {
    val strValue = value match {
      case _:Integer|_:java.lang.Long|_:java.lang.Double|_:java.lang.Boolean => value.toString
      case _:String => value.asInstanceOf[String]
      // Stored as a millisecond count so that getDurationProperty can read it back with toLong.
      case _:Duration => value.asInstanceOf[Duration].getMillis.toString
      case _:DateTime => value.asInstanceOf[DateTime].toString(ISODateTimeFormat.dateTime())
    }
    dao.setProperty(deviceId, propName, strValue)
  }

  def getIntegerProperty(propName: String)(implicit session: DBSession = AutoSession): Option[Int] = {
    getProperty(propName){prop => prop.toInt }
  }

  def getLongProperty(propName: String)(implicit session: DBSession = AutoSession): Option[Long] = {
    getProperty(propName){prop => prop.toLong }
  }

  def getStringProperty(propName: String)(implicit session: DBSession = AutoSession): Option[String] = {
    getProperty(propName){prop => prop}
  }

  def getDoubleProperty(propName: String)(implicit session: DBSession = AutoSession): Option[Double] = {
    getProperty(propName){prop => prop.toDouble}
  }

  def getBooleanProperty(propName: String)(implicit session: DBSession = AutoSession): Option[Boolean] = {
    // Scala's toBoolean accepts only "true" or "false", ignoring case; "yes" raises the conversion
    // exception.
    getProperty(propName){prop => prop.toBoolean}
  }

  def getDurationProperty(propName: String)(implicit session: DBSession = AutoSession): Option[Duration] = {
    getProperty(propName){ prop => new Duration(prop.toLong) }
  }
}
