/*
 * Converts the trend data-source types and consolidation functions into their rrd4j DsType and
 * ConsolFun counterparts through implicit conversions, and names the types used to identify
 * trends.
 */
package com.daldatix.server.rememberall.rrdfs.implicits

import com.daldatix.server.rememberall.base.implicits.EntityBaseMeta
import com.daldatix.server.rememberall.measurements.entities.base._
import org.rrd4j.{ConsolFun, DsType}

object RrdImplicits {
  type TrendName = String
  type TrendClassifier = Option[String]
  type Key = (EntityBaseMeta, TrendName)

  /**
   * Each of the four data-source cases maps one-to-one, and any other subtype raises a MatchError.
   */
  implicit def convertDaldatixDsTypeToRrdOne(dsType: TrendDataSourceType): DsType = {
    dsType match {
      case GaugeDST() => DsType.GAUGE
      case CounterDST() => DsType.COUNTER
      case DeriveDST() => DsType.DERIVE
      case AbsoluteDST() => DsType.ABSOLUTE
    }
  }

  implicit def convertDaldatixCFtoRrdCF(cf: TrendConsolidateFunction): ConsolFun = {
    cf match {
      case AverageCF => ConsolFun.AVERAGE
      case MaxCF => ConsolFun.MAX
      case MinCF => ConsolFun.MIN
      case LastCF => ConsolFun.LAST
    }
  }
}
