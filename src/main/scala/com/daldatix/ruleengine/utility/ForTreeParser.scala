package com.daldatix.ruleengine.utility

import com.daldatix.ruleengine.StatusTree
import com.daldatix.ruleengine.expressions.Expression
import com.daldatix.ruleengine.expressions.core.{LazyExpression, StatusTreeExpression}
import com.daldatix.ruleengine.expressions.scope.ScopableExpression

/**
 * Provides functions to analyze trees where a ForExpression is the root.
 *
 * @param generalParser The general expression tree parser to use.
 */
class ForTreeParser(generalParser: ExpressionTreeParser) {

  /**
   * Returns all lazy expressions in the tree based the root parameter.
   *
   * @param roots The roots of the trees to be analyzed.
   * @return All lazy expressions in the tree.
   */
  def allLazyExpressions(roots: Seq[Expression[_]]): Seq[LazyExpression[_]] = generalParser.allOfType[LazyExpression[_]](roots)

  /**
   * Returns all scopable expressions in the tree based the root parameter.
   *
   * @param roots The roots of the trees to be analyzed.
   * @return All scopable expressions in the tree.
   */
  def allScopableExpressions(roots: Seq[Expression[_]]): Seq[ScopableExpression[_]] = generalParser.allOfType[ScopableExpression[_]](roots)

  /**
   * Finds all of the expression trees nested in the root of the tree specified.
   *
   * @param root The root of the tree.
   * @return All lazy tree expressions nested in this tree.
   */
  def nestedTreeExpressions(root: Expression[_]): Seq[LazyExpression[StatusTree]] =
    // The ClassTag only carries the erased class, so any LazyExpression ancestor matches whatever
    // its type argument. Tree expressions without such an ancestor are dropped, and a shared
    // ancestor is returned once per tree expression.
    generalParser.firstEncounteredArgs[StatusTreeExpression](root)
                 .flatMap(treeExpression => generalParser.mostRelatedAncestor[LazyExpression[StatusTree]](root, treeExpression))
}
