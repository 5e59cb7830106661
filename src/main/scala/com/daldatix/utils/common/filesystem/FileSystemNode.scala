package com.daldatix.utils.common.filesystem

final case class OuterBranch(override val path: String) extends Branch[Leaf] {
  def any: Leaf = resolve(anyFile)

  def resolve(name: String): Leaf = leaf(name)
}

final case class InnerBranch[A <: FileSystemNode](override val path: String, child: String => A) extends Branch[A] {
  def any: A = resolve(anyDirectory)

  def resolve(name: String): A = child(resolve0(name))
}

/**
 * Sealed, so Branch subtypes live only in this file.
 */
sealed trait Branch[A <: FileSystemNode] extends FileSystemNode {
  def any: A

  def resolve(name: String): A

  /**
   * Lets a branch be called directly, e.g. branch("x") equals branch.resolve("x").
   */
  def apply(name: String): A = resolve(name)
}

final case class Leaf(override val path: String) extends FileSystemNode

abstract class CustomNode(override val path: String) extends FileSystemNode

/**
 * A path in a file system tree; a [[Branch]] resolves the names under it to further nodes.
 */
trait FileSystemNode {
  def path: String

  /**
   * Stands for any file name, e.g. in a path that is matched rather than opened.
   */
  protected val anyFile: String = "*"

  /**
   * Stands for any directory name.
   */
  protected val anyDirectory: String = "*"

  protected def resolve0(name: String): String = s"$path/$name"

  protected def leaf(name: String): Leaf = Leaf(resolve0(name))
}
