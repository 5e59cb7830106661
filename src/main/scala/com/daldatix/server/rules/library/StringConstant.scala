/*
 * Marker type for constant AST nodes that hold strings.
 */
package com.daldatix.server.rules.library

trait StringConstant extends ConstantNode
