/*
 * Checks how parsed RSQL becomes the query condition tree. ";" becomes AND and "," becomes OR.
 * Comparison operators become CompareConditions with typed values. =isnull= becomes an
 * IsNullCondition, and any value other than true or false is rejected.
 */
package com.daldatix.server.api.rsql

import com.daldatix.server.sensor.dal.query._
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** An RSQL query of the alerts API becomes the query condition. */
class RsqlToConditionConversionTest {

  private def convert(query: String): Condition = RsqlToConditionConversion.toConditionConversion(RsqlParser(query).get)

  /**
   * Conditions from the conversion compare equal to ones built on an UNKNOWN-typed SimpleField of
   * the same name, so expected values are built this way.
   */
  private def field(name: String) = new SimpleField[Any](name, DbFieldType.UNKNOWN)

  @Test
  def groupsListsNumbersAndNullChecksBecomeTheCondition(): Unit = {
    // Parentheses bind the OR inside the AND; an =out= list keeps a quoted item as written; 4.5 is a Double, 1 a Long.
    val and = convert("(device_id=out=(fw1,'fw 2'),cpu>=4.5);severity<1;headline=isnull=true").asInstanceOf[CombinedCondition]
    assertEquals(QueryOperator.AND, and.operator())
    // The pattern needs AND to hold exactly three children in query order, with the OR group
    // first; any other shape throws a MatchError.
    val Seq(or: CombinedCondition, severity, headline) = and.conditions().asScala.toSeq
    assertEquals(QueryOperator.OR, or.operator())
    assertEquals(Seq(new CompareCondition(field("device_id"), Seq("fw1", "fw 2").asJava, Comparator.NOT_IN),
      new CompareCondition(field("cpu"), 4.5d, Comparator.GREATER_OR_EQUAL)), or.conditions().asScala.toSeq)
    assertEquals(new CompareCondition(field("severity"), 1L, Comparator.LESS), severity)
    // A negative number stays a Long: -1L.
    assertEquals(new CompareCondition(field("severity"), -1L, Comparator.GREATER), convert("severity>-1"))
    assertEquals(new IsNullCondition(field("headline"), Comparator.IS_NULL), headline)

    // =isnull=false turns the check around to IS_NOT_NULL.
    assertEquals(new IsNullCondition(field("note"), Comparator.IS_NOT_NULL), convert("note=isnull=false"))
    try {
      convert("note=isnull=yes")
      fail("=isnull= took a value that is not true or false")
    } catch {
      case e: IllegalArgumentException => assertEquals("IsNullSymbol must have Boolean argument", e.getMessage)
    }
  }
}
