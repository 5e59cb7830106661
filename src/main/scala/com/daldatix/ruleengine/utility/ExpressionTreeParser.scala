package com.daldatix.ruleengine.utility

import com.daldatix.ruleengine.expressions.Expression

import scala.reflect.{ClassTag, classTag}

/**
 * Provides general utility functions for analyzing expression trees.
 */
class ExpressionTreeParser {

  /**
   * Returns all of the expressions in the trees whose roots are defined by the input parameter.
   *
   * @param roots The roots of the trees to be analyzed.
   * @return All expressions that were in the trees.
   */
  def all(roots: Seq[Expression[_]]): Seq[Expression[_]] = {
    // Leaves end the recursion. Deeper levels come first and the given roots come last.
    if (roots.isEmpty) Seq()
    else {
      // args is a set per node, but the flattened Seq keeps repeats, so a subexpression shared by
      // two parents appears twice.
      val args = roots.flatMap(expr => expr.args)
      all(args) ++ roots
    }
  }

  /**
   * Returns all of the expressions in the trees whose roots are defined by the input parameter, which are of the type specified.
   *
   * @param roots The roots of the trees to be analyzed.
   * @tparam A The type of expression to filter by.
   * @return All expressions of type A that were in the tree.
   */
  def allOfType[A <: Expression[_] : ClassTag](roots: Seq[Expression[_]]): Seq[A] =
    (for (expr <- all(roots)
          if classTag[A].runtimeClass.isInstance(expr))
      yield expr).asInstanceOf[Seq[A]]

  /**
   * Finds and returns the first expression containers that are encountered in every branch when walking down the tree from the root.
   * What this means is that if an expression of the given type is found in an args set, its siblings will not be walked.
   *
   * For example, in the following tree, if the first encountered Foo instances are Foo3 and Foo4, they would be the ones returned,
   * even though Foo1 and Foo2 are also instances of Foo.
   *
   *       r
   *      / \
   *     /   \
   * Foo3    Foo4
   *   /     /
   * Foo1  Foo2
   *
   * @param root The root of the tree to be analyzed.
   * @tparam A The type to look for.
   * @return All of the first encountered expressions of the type specified.
   */
  def firstEncounteredArgs[A <: Expression[_] : ClassTag](root: Expression[_]): Seq[A] = {
    val argsOf = for (
      arg <- root.args
      if classTag[A].runtimeClass.isInstance(arg)
    ) yield arg.asInstanceOf[A]

    // A matching arg is not walked into, so matches nested under another match are never returned.
    val otherArgsOf = for (notArgOf <- root.args -- argsOf)
      yield firstEncounteredArgs[A](notArgOf)

    // Matches at this level precede those found deeper.
    argsOf.toSeq ++ otherArgsOf.flatten
  }

  /**
   * Returns the closest ancestor to a given descendant, for which the ancestor is of the type specified.
   * @param root The root of the tree.
   * @param descendant The expression whose ancestor is to be found.
   * @tparam A The type of the ancestor.
   * @return The closest ancestor, otherwise None.
   */
  def mostRelatedAncestor[A <: Expression[_] : ClassTag](root: Expression[_], descendant: Expression[_]): Option[A] = {
    if (root.args.isEmpty) None
    else {
      val potentialParent =
        // isAncestorOf searches this node's whole subtree, so the walk re-scans subtrees once per
        // level of depth.
        if (classTag[A].runtimeClass.isInstance(root) && isAncestorOf(root, descendant)) Option(root.asInstanceOf[A])
        else None

      // A result from any child replaces this node's own candidate, so the deepest matching
      // ancestor wins. If several branches contain the descendant, the last in set order wins.
      root.args.foldLeft(potentialParent) { (potential, arg) =>
        mostRelatedAncestor[A](arg, descendant) match {
          case Some(e) => Some(e)
          case None => potential
        }
      }
    }
  }

  /**
   * Returns whether or not the "ancestor" parameter is truly an ancestor of the "descendant" parameter in the tree.
   * @param ancestor The potential ancestor.
   * @param descendant The potential descendant.
   * @return Whether or not the former is an ancestor of the latter.
   */
  private def isAncestorOf(ancestor: Expression[_], descendant: Expression[_]): Boolean = {
    ancestor.args match {
      case x if x.isEmpty => false
      // contains compares by equals, so any equal expression in the subtree counts as the
      // descendant.
      case set => set.contains(descendant) ||
        set.foldLeft(false)((bool, arg) => bool || isAncestorOf(arg, descendant))
    }
  }
}
