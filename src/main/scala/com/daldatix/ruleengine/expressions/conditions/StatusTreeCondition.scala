package com.daldatix.ruleengine.expressions.conditions

import com.daldatix.ruleengine.StatusTree
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.core.ConstantExpression

object StatusTreeCondition {
  /**
   * With the default threshold, a single issue is enough to alert.
   */
  def apply(expr: Expression[StatusTree]): StatusTreeCondition = apply(expr, minimumIssueCount = 1)

  def apply(expr: Expression[StatusTree], minimumIssueCount: Int): StatusTreeCondition =
    apply(expr, ConstantExpression(minimumIssueCount))

  def apply(expr: Expression[StatusTree], minimumIssueCount: Int, unknownResolution: Option[Boolean]): StatusTreeCondition =
    StatusTreeCondition(expr, ConstantExpression(minimumIssueCount), ConstantExpression(unknownResolution))

  def apply(expr: Expression[StatusTree], minimumIssueCount: Expression[Int]): StatusTreeCondition =
    // Unknown trees resolve to None unless a resolution is given.
    StatusTreeCondition(expr, minimumIssueCount, ConstantExpression(None))

}

/**
  * Checks the issues of the given [[StatusTree]].
  * Alerts if all the items in the tree are down or *minimumIssueCount* of items are down.
  * Can resolve unknown status trees, see further explanation at *minimumIssueCount* and *unknownResolution*
  *
  * @param expr              The [[StatusTree]] to check
  * @param minimumIssueCount The amount of items that need to be down in order to alert.
  *                          Setting this to **0** will cause the alerting to be on the case that all the items in the
  *                          status tree are down.
  * @param unknownResolution The desired resolution for the condition when there is not enough data in the status tree.
  */
case class StatusTreeCondition(
                                expr: Expression[StatusTree],
                                minimumIssueCount: Expression[Int],
                                unknownResolution: Expression[Option[Boolean]]
                              ) extends Condition {
  override def eval(time: Long): Option[Boolean] = {
    val tree = expr.eval(time)
    val evaluatedMinimumIssueCount = minimumIssueCount.eval(time)
    // A count of 0 switches to all-items-down mode instead of a numeric threshold.
    val alertIfAllItemsAreDown = evaluatedMinimumIssueCount == 0

    tree match {
      // An empty tree returns the unknown resolution before any count is checked.
      case _ if tree.isEmpty =>
        unknownResolution.eval(time)

      // Needs at least one issue and no ok or unknown items.
      case StatusTree(oks, issues, unknowns) if alertIfAllItemsAreDown && issues.nonEmpty && oks.isEmpty && unknowns.isEmpty =>
        Some(true)

      case StatusTree(_, issues, _) if !alertIfAllItemsAreDown && issues.size >= minimumIssueCount.eval(time) =>
        Some(true)

      // The issues alone fall short, but the unknowns could reach the threshold. For example, with
      // a threshold of 3, 2 issues and 1 unknown give the unknown resolution.
      case StatusTree(_, issues, unknowns) if !alertIfAllItemsAreDown && issues.size + unknowns.size >= minimumIssueCount.eval(time) =>
        unknownResolution.eval(time)

      case _ =>
        Some(false)
    }
  }

  override def args: Set[Expression[_]] = Set(expr, minimumIssueCount, unknownResolution)
}
