package com.daldatix.ruleengine.expressions.data

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.{InvisibleScopeKey, ScopeKey}
import com.daldatix.ruleengine.Scope._
import com.daldatix.ruleengine.expressions.data.SelectTimeSeriesExpression._
import com.daldatix.ruleengine.expressions.core.ConstantExpression
import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.ruleengine.expressions.utility.LastExpression
import com.daldatix.ruleengine.expressions.{EvaluationException, Expression, NoArgsExpression}
import com.daldatix.server.common.data.{TaggedTimeSeries, TimeSeries, TimeSeriesDao}
import com.daldatix.server.common.data.conditions.{TagsStoreCondition, True}
import com.typesafe.config.ConfigFactory

import scala.reflect.ClassTag
import scala.reflect.runtime.universe.TypeTag
import scala.util.Try

/**
  * Selects the time-series with the given names from the store and returns one scope per combination
  * of the matching series, each series stored under an invisible key in the time-series namespace.
  */
case class SelectTimeSeriesExpression[A: TypeTag : ClassTag](dao: TimeSeriesDao,
                                                             timeSeriesNames: Set[String],
                                                             historyLength: Expression[TimeSpan] = DEFAULT_HISTORY_LENGTH,
                                                             condition: TagsStoreCondition = True,
                                                             denseOnly: Boolean)
  extends SelectExpression[Scope] {
  /**
   * Only the history length is a sub-expression; names, condition and store are fixed values.
   */
  override def args: Set[Expression[_]] = Set(historyLength)

  override protected def evalWithCondition(time: Long,
                                           scopeCondition: Option[TagsStoreCondition]): Set[Scope] = {
    // The window ends at the evaluation time and never reaches back further than the store holds,
    // e.g. 120 minutes asked of a 60-minute store queries only the last 60 minutes.
    val from = time - calculateHistoryLength(historyLength, dao.historyCapacity, time).toMilliseconds()
    val to = time

    recursiveQuery(timeSeriesNames, scopeCondition, from, to)
      .map(_.map { case (name, taggedTs) =>
        (InvisibleScopeKey(name, TS_SCOPE_NAMESPACE): ScopeKey) -> taggedTs
      })
  }

  private def calculateHistoryLength(historyLength: Expression[TimeSpan],
                                     storeCapacity: TimeSpan,
                                     time: Long): TimeSpan = {
    val queryHistoryLength = historyLength.eval(time)
    if (queryHistoryLength.isGreaterThan(storeCapacity)) storeCapacity else queryHistoryLength
  }

  /** Builds every combination of one matching series per name. */
  private def recursiveQuery(names: Set[String],
                             scopeCondition: Option[TagsStoreCondition],
                             from: Long,
                             to: Long): Set[Map[String, TaggedTimeSeries[A]]] = {
    // An empty name set must yield one empty combination, not an empty set; otherwise the product
    // below would always come out empty.
    if(names.isEmpty) {
      Set(Map.empty)
    } else {
      for {
        // Each name's matches are crossed with every combination of the remaining names, e.g. 2
        // series for "a" and 3 for "b" give 6 scopes; one name with no match empties the whole
        // result.
        x <- query(names.head, scopeCondition, from, to)
        xs <- recursiveQuery(names.tail, scopeCondition, from, to)
      } yield xs ++ Map(names.head -> x)
    }
  }

  private def query(name: String,
                    scopeCondition: Option[TagsStoreCondition],
                    from: Long,
                    to: Long): Set[TaggedTimeSeries[A]] = {
    dao.selectTimeSeriesEntries[A](
      name,
      scopeCondition.map(_ &* condition).getOrElse(condition),
      from,
      to,
      denseOnly) match {
      case Right(entries) if entries.nonEmpty =>
        entries
      // An empty result is not an error; it only yields no scopes.
      case Right(_) =>
        Set.empty
      // A store failure aborts the evaluation instead of being read as "no data".
      case Left(failure) =>
        throw new EvaluationException(s"Failed to select time-series. Name: $name", failure)
    }
  }
}

object SelectTimeSeriesExpression {
  val DEFAULT_HISTORY_LENGTH_KEY = "daldatix-server.time-series.fetch-default-history-length"
  /**
   * Falls back to 90 minutes when the config key is missing or not a number; read once, when this
   * object is first used.
   */
  val DEFAULT_HISTORY_LENGTH = ConstantExpression(TimeSpan.fromMinutes(loadDefaultHistory() getOrElse 90L))

  private def loadDefaultHistory(): Try[Long] = Try(ConfigFactory.load.getLong(DEFAULT_HISTORY_LENGTH_KEY))

  /**
   * Series keys live in their own namespace, so the lookups below must pass the same value to find
   * them.
   */
  private[ruleengine] val TS_SCOPE_NAMESPACE = "TS"
}

/**
  * An expression that represents a time-series value.
  * The time-series is assumed to be taken from the scope. If not available in scope, exception is thrown
  * @param name Name of time-series. The time-series to fetch.
  * @tparam A Type of values in the time-series
  */
case class TimeSeriesExpression[A](name: String) extends ScopableExpression[TimeSeries[A]] with NoArgsExpression[TimeSeries[A]] {
  /** Return the last known step of the time-series */
  def last = LastExpression(this)

  /**
   * Evaluates the expression given a scope
   */
  override protected def evalWithScope(time: Long, scope: Scope): TimeSeries[A] = TimeSeriesExpression.getTimeSeries(scope, name)
}

object TimeSeriesExpression {
  /** Gets the time-series from the scope, without a trailing empty step. */
  private[expressions] def getTimeSeries[A](scope: Scope, name: String): TimeSeries[A] = {
    scope.getInvisible(name, Some(SelectTimeSeriesExpression.TS_SCOPE_NAMESPACE)) match {
      case Some(obj) => obj match {
        // A is erased at runtime, so this matches any TaggedTimeSeries whatever its value type.
        case ts: TaggedTimeSeries[A] =>
          // Only one trailing empty step is dropped, so a series whose single step is empty comes
          // back empty.
          if (ts.timeSeries.nonEmpty && ts.timeSeries.last.isEmpty) ts.timeSeries.dropRight(1) else ts.timeSeries
        case x => throw new EvaluationException(s"Expected time-series in scope (name='$name'), but got: $x. Scope: $scope")
      }
      case None => throw new EvaluationException(s"No time-series named '$name' in scope: $scope")
    }
  }
}

/**
  * An expression that represents a value of a tag attached to a time series, for example if the time-series
  * IDC is tagged by country, this expression will return the country.
  * The time-series is assumed to be taken from the scope. If not available in scope, exception is thrown
  * @param name Name of time-series.
  * @param tag Name of the tag to get the value from.
  */
case class TagTimeSeriesExpression[A](name: String, tag: String) extends ScopableExpression[String] with NoArgsExpression[String] {
  /**
   * Evaluates the expression given a scope
   */
  override protected def evalWithScope(time: Long, scope: Scope): String = {
    scope.getInvisible(name, Some(SelectTimeSeriesExpression.TS_SCOPE_NAMESPACE)) match {
      case Some(obj) => obj match {
        case ts: TaggedTimeSeries[A] =>
          ts.tags.get(tag) match {
            case Some(v) => v
            case None => throw new EvaluationException(s"No tag named '$tag' in time-series '$name' in scope: $scope")
          }
        case x => throw new EvaluationException(s"Expected time-series in scope (name='$name'), but got: $x. Scope: $scope")
      }
      case None => throw new EvaluationException(s"No time-series named '$name' in scope: $scope")
    }
  }
}

/**
  * An expression that represents a step value of a time-series, for example if the time-series
  * has a step of 5000, this expression will return 5000.
  * The time-series is assumed to be taken from the scope. If not available in scope, exception is thrown
  * @param name Name of time-series.
  */
case class StepTimeSeriesExpression[A](name: String) extends ScopableExpression[Long] with NoArgsExpression[Long] {
  /**
   * Evaluates the expression given a scope
   */
  override protected def evalWithScope(time: Long, scope: Scope): Long = {
    scope.getInvisible(name, Some(SelectTimeSeriesExpression.TS_SCOPE_NAMESPACE)) match {
      case Some(obj) => obj match {
        case ts: TaggedTimeSeries[A] => ts.step
        case x => throw new EvaluationException(s"Expected time-series in scope (name='$name'), but got: $x. Scope: $scope")
      }
      case None => throw new EvaluationException(s"No time-series named '$name' in scope: $scope")
    }
  }
}
