/*
 * Builds rule-engine expressions that load named snapshots from a SnapshotsDao, trim their values
 * to a recent time window and expose every combination of them as scopes. They also read those
 * snapshots back out of a scope and step down to individual timed values.
 * SelectSnapshotsExpression queries each name and passes each result through
 * SnapshotsTimeFilterer. SnapshotExpression fetches a snapshot by name from the scope, and the
 * nested expressions in its companion chain from a snapshot to its most recent, middle or oldest
 * value, then to the value, timestamp or first-seen time. Each expression lists its
 * sub-expressions through args.
 */
package com.daldatix.ruleengine.expressions.data

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.Scope
import com.daldatix.ruleengine.Scope.{Scope, ScopeValueHelper}
import com.daldatix.ruleengine.expressions.data.SelectSnapshotsExpression.SnapshotsTimeFilterer
import com.daldatix.ruleengine.expressions.data.SnapshotExpression.{SnapshotMiddleExpression, SnapshotMostRecentExpression, SnapshotOldestExpression, TypedSnapshotExpression}
import com.daldatix.ruleengine.expressions.scope.ScopableExpression
import com.daldatix.ruleengine.expressions.{EvaluationException, Expression, NoArgsExpression}
import com.daldatix.ruleengine.expressions.core.ConstantExpression
import com.daldatix.server.common.data._
import com.daldatix.server.common.data.Snapshot.{MultiDimension, SingleDimension}
import com.daldatix.server.common.data.conditions.{True, TagsStoreCondition}

import scala.reflect._
import scala.reflect.runtime.universe._

/**
  * Select snapshots from the store
  */
class SelectSnapshotsExpression[A: TypeTag] private[data](dao: SnapshotsDao,
                                                          val snapshotsNames: Set[String],
                                                          val condition: TagsStoreCondition,
                                                          historyLength: Expression[TimeSpan],
                                                          filterer: SnapshotsTimeFilterer = new SnapshotsTimeFilterer())
  extends SelectExpression[Scope] {

  override protected def evalWithCondition(time: Long, scopeCondition: Option[TagsStoreCondition]): Set[Scope] = {
    // Each combination map becomes one invisible scope entry set; for example, two names matching
    // 3 and 2 snapshots give up to 6 scopes, and equal maps collapse in the Set.
    recursiveQuery(snapshotsNames, time, scopeCondition).map(Scope.invisible)
  }

  override def args: Set[Expression[_]] = Set(historyLength)

  /**
   * The window is inclusive at both ends and historyLength is re-evaluated on every call; for
   * example, time 1,000,000 with the default 10 minutes (600,000 ms) gives from = 400,000.
   */
  private def query(name: String, time: Long, scopeCondition: Option[TagsStoreCondition]): Set[Snapshot[A]] = {
    // Note: we execute the query with a time window
    val from = time - historyLength.eval(time).toMilliseconds
    val to = time

    // A condition from the enclosing scope is combined with this expression's own condition via
    // &*; without one, only the own condition is used.
    dao.selectSnapshots(name, scopeCondition.map(_ &* condition).getOrElse(condition)) match {
      // Snapshots with no value inside the window are dropped, because filter returns None for
      // them.
      case Right(snapshots) => snapshots.flatMap(filterer.filter(_, from, to))
      // A DAO failure aborts evaluation, with the failing name in the message and the failure kept
      // as the cause.
      case Left(failure) => throw new EvaluationException(s"Failed to select snapshots. Name: $name", failure)
    }
  }

  /**
   * Builds the Cartesian product of the snapshots for all names, each map keyed by snapshot name.
   * The empty name set yields one empty map, which seeds the product; if any name yields no
   * snapshots, the whole result is empty.
   */
  private def recursiveQuery(names: Set[String], time: Long, scopeCondition: Option[TagsStoreCondition]): Set[Map[String, Any]] = {
    if (names.isEmpty) {
      Set(Map())
    }
    else {
      for {
          snapshot <- query(names.head, time, scopeCondition)
          // Because this generator sits inside the outer one, the remaining names are queried
          // again for every snapshot of the head name.
          vars <- recursiveQuery(names.tail, time, scopeCondition)
        } yield vars ++ Map(names.head -> snapshot)
    }
  }
}

object SelectSnapshotsExpression {

  /**
   * Returns an object with single() and multi(), so the caller picks the snapshot element type
   * before the expression exists; those calls go through a Scala structural type.
   */
  def apply(dao: SnapshotsDao,
            snapshotsNames: Set[String],
            condition: TagsStoreCondition = True,
            historyLength: Expression[TimeSpan] = defaultHistoryLength) =
    new {
      def single() = new SelectSnapshotsExpression[Snapshot.SingleDimension](dao, snapshotsNames, condition, historyLength)

      def multi() = new SelectSnapshotsExpression[Snapshot.MultiDimension](dao, snapshotsNames, condition, historyLength)
    }

  /**
   * Being a def, each call builds a new constant expression.
   */
  def defaultHistoryLength = ConstantExpression(TimeSpan.fromMinutes(10))

  class SnapshotsTimeFilterer {

    /**
     * Keeps the values whose timestamps lie in [from, to] and shifts the survivors forward in
     * most-recent, middle, oldest order. For example, if mostRecent is newer than to but middle
     * and oldest are inside, the result has the old middle as mostRecent, the old oldest as
     * middle, and no oldest.
     */
    def filter[A](snapshot: Snapshot[A], from: Long, to: Long): Option[Snapshot[A]] = {
      def filterValue(snapshotValue: TimedSnapshotValue[A]): Option[TimedSnapshotValue[A]] = {
        if (snapshotValue.timestamp >= from && snapshotValue.timestamp <= to) {
          Some(snapshotValue)
        } else {
          None
        }
      }

      val filteredValues = Seq(
        filterValue(snapshot.mostRecent),
        snapshot.middle.flatMap(filterValue),
        snapshot.oldest.flatMap(filterValue)).flatten

      // If no value survives, the whole snapshot is dropped (None).
      filteredValues.headOption.map(mostRecent => snapshot.copy(mostRecent, filteredValues.lift(1), filteredValues.lift(2)))
    }
  }
}

case class SnapshotExpression(name: String) extends ScopableExpression[Snapshot[Any]] with NoArgsExpression[Snapshot[Any]] {

  def mostRecent() = SnapshotMostRecentExpression(this)

  def middle() = SnapshotMiddleExpression(this)

  def oldest() = SnapshotOldestExpression(this)

  def asSingle() = TypedSnapshotExpression[SingleDimension](this, "single dimension")

  def asMulti() = TypedSnapshotExpression[MultiDimension](this, "multi dimension")

  /**
   * Fails with an EvaluationException when the name is absent from the scope or holds something
   * other than a Snapshot; the element type is not checked here.
   */
  override protected def evalWithScope(time: Long, scope: Scope): Snapshot[Any] = {
    scope.getInvisible(name) match {
      case Some(snapshot: Snapshot[_]) => snapshot.asInstanceOf[Snapshot[Any]]
      case Some(any) => throw new EvaluationException(s"The '$name' value in the scope isn't a snapshot, but: ${any.toString}")
      case None => throw new EvaluationException(s"No snapshot named '$name' in scope: $scope")
    }
  }
}

object SnapshotExpression {

  case class TypedSnapshotExpression[A: ClassTag](delegate: SnapshotExpression, snapshotType: String)
    extends Expression[Snapshot[A]] {

    /**
     * Only the most recent value's runtime class is tested against A through the ClassTag; middle
     * and oldest values are cast along with it unchecked.
     */
    override def eval(time: Long): Snapshot[A] =
      delegate.eval(time) match {
        case snapshot => {
          snapshot.mostRecent.value match {
            case value: A => snapshot.asInstanceOf[Snapshot[A]]
            case other => throw new EvaluationException(s"The snapshot named '${delegate.name}' isn't $snapshotType")
          }
        }
      }

    override def args: Set[Expression[_]] = Set(delegate)

    def mostRecent() = SnapshotMostRecentExpression(this)

    def middle() = SnapshotMiddleExpression(this)
  }

  /**
   * The most recent value is always present, so this yields a plain timed value, unlike the middle
   * and oldest variants.
   */
  case class SnapshotMostRecentExpression[A](snapshot: Expression[Snapshot[A]]) extends TimedSnapshotValueExpression[A] {

    override def eval(time: Long): TimedSnapshotValue[A] = snapshot.eval(time).mostRecent

    override def args: Set[Expression[_]] = Set(snapshot)
  }

  /**
   * Middle and oldest may be missing, so these expressions return an Option.
   */
  case class SnapshotMiddleExpression[A](snapshot: Expression[Snapshot[A]]) extends OptionalTimedSnapshotValueExpression[A] {

    override def eval(time: Long): Option[TimedSnapshotValue[A]] = snapshot.eval(time).middle

    override def args: Set[Expression[_]] = Set(snapshot)
  }

  case class SnapshotOldestExpression[A](snapshot: Expression[Snapshot[A]]) extends OptionalTimedSnapshotValueExpression[A] {

    override def eval(time: Long): Option[TimedSnapshotValue[A]] = snapshot.eval(time).oldest

    override def args: Set[Expression[_]] = Set(snapshot)
  }

  trait TimedSnapshotValueExpression[A] extends Expression[TimedSnapshotValue[A]] {
    def value() = SelectSnapshotValueExpression(this)

    def timestamp() = SelectSnapshotTimestampExpression(this)

    def firstSeen() = SelectSnapshotFirstSeenTimestampExpression(this)
  }

  trait OptionalTimedSnapshotValueExpression[A] extends Expression[Option[TimedSnapshotValue[A]]] {
    def optionValue() = SelectOptionalSnapshotValueExpression(this)

    def optionTimestamp() = SelectOptionalSnapshotTimestampExpression(this)

    def firstSeen() = SelectOptionalSnapshotFirstSeenTimestampExpression(this)
  }

  case class SelectSnapshotValueExpression[A](timedSnapshot: Expression[TimedSnapshotValue[A]]) extends Expression[A] {

    override def eval(time: Long): A = timedSnapshot.eval(time).value

    override def args: Set[Expression[_]] = Set(timedSnapshot)
  }

  case class SelectSnapshotTimestampExpression(timedSnapshot: Expression[TimedSnapshotValue[_]]) extends Expression[Long] {

    override def eval(time: Long): Long = timedSnapshot.eval(time).timestamp

    override def args: Set[Expression[_]] = Set(timedSnapshot)
  }

  case class SelectSnapshotFirstSeenTimestampExpression(timedSnapshot: Expression[TimedSnapshotValue[_]]) extends Expression[Long] {

    override def eval(time: Long): Long = timedSnapshot.eval(time).firstSeen

    override def args: Set[Expression[_]] = Set(timedSnapshot)
  }

  /**
   * These optional variants map over the Option, so a missing value gives None instead of an
   * error.
   */
  case class SelectOptionalSnapshotValueExpression[A](timedSnapshot: Expression[Option[TimedSnapshotValue[A]]]) extends Expression[Option[A]] {

    override def eval(time: Long): Option[A] = timedSnapshot.eval(time).map(_.value)

    override def args: Set[Expression[_]] = Set(timedSnapshot)
  }

  case class SelectOptionalSnapshotTimestampExpression(timedSnapshot: Expression[Option[TimedSnapshotValue[_]]]) extends Expression[Option[Long]] {

    override def eval(time: Long): Option[Long] = timedSnapshot.eval(time).map(_.timestamp)

    override def args: Set[Expression[_]] = Set(timedSnapshot)
  }

  case class SelectOptionalSnapshotFirstSeenTimestampExpression(timedSnapshot: Expression[Option[TimedSnapshotValue[_]]]) extends Expression[Option[Long]] {

    override def eval(time: Long): Option[Long] = timedSnapshot.eval(time).map(_.firstSeen)

    override def args: Set[Expression[_]] = Set(timedSnapshot)
  }
}
