package com.daldatix.server.rules.library

/**
 * What a tag condition asserts about its tag.
 */
trait TagPredicateNode extends ASTNode
