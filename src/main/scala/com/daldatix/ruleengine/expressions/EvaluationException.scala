package com.daldatix.ruleengine.expressions

/**
 * Thrown if an expression could not be evaluated
 */
class EvaluationException(message: String = null, cause: Throwable = null) extends Exception(message, cause)
