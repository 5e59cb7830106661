/*
 * An AST leaf whose only data is the tag's name string.
 */
package com.daldatix.server.rules.library

case class TagNode(tagName: String) extends ASTNode
