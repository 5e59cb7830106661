/*
 * Models the titled sections of an alert's text as three sealed variants: free text, a list of
 * strings, and a list of AlertItem objects shown by name. Each variant renders its body through
 * asString, and asStringWithHeader puts the header line in front of it. The companion objects add
 * overloads that accept java.util.List and convert it to a Seq.
 */
package com.daldatix.server.sensor.models.managementprocess.alerts

import com.daldatix.server.sensor.models.managementprocess.alerts.dto.AlertItem

import scala.collection.JavaConverters._

/**
 * Represents a block of text to be included in an alert
 */
sealed trait AlertBlock {
  val header: String
  val blockType: AlertBlockType
  val position: Int

  /**
   * For example, header "Notes" with body "a" renders as "Notes:\na".
   */
  def asStringWithHeader = header + ":\n" + asString

  def asString: String

  def name: String

  override def toString = s"AlertBlock{type=${blockType}, header='$header'}"
}

//**** TEXT BLOCK ****//
case class TextAlertBlock(header: String, body: String, position: Int) extends AlertBlock {
  override val name = TextAlertBlock.name
  override def asString = body
  override val blockType = AlertBlockType.TEXT
}
object TextAlertBlock {
  val name = "text"
}

//**** LIST BLOCK ****//
case class ListAlertBlock(header: String, items: Seq[String], position: Int) extends AlertBlock {
  override val name = ListAlertBlock.name
  def asString = items.mkString("\n")
  override val blockType = AlertBlockType.LIST
}
object ListAlertBlock{
  val name = "list"

  /**
   * The Java list is wrapped with asScala, then passed to the case-class constructor.
   */
  def apply(header: String, items: java.util.List[String], position: Int) : ListAlertBlock = {
    ListAlertBlock(header, items.asScala, position)
  }
}

//**** ITEMS BLOCK ****//
case class ItemsAlertBlock(header: String, items: Seq[AlertItem], position:Int) extends AlertBlock {
  override val name = ItemsAlertBlock.name
  /**
   * Writes one item name per line, so an empty item list renders as "".
   */
  def asString = items.map(_.getName).mkString("\n")
  override val blockType = AlertBlockType.ITEMS
}
object ItemsAlertBlock {
  val name = "items"

  def apply(header: String, items: java.util.List[AlertItem], position: Int) : ItemsAlertBlock = {
    ItemsAlertBlock(header, items.asScala, position)
  }
}
