/*
 * Wraps Scala one- and two-argument functions in java.util.function instances whose apply
 * delegates each call to the wrapped function.
 */
package com.daldatix.utils.common

/**
  * Functions to convert scala lambdas to java lambdas.
  */
object ScalaToJavaFunctionConverters {

  def asJava[A, B, R](func: (A, B) => R): java.util.function.BiFunction[A, B, R] = {
    new java.util.function.BiFunction[A, B, R] {
      override def apply(t: A, u: B): R = func(t, u)
    }
  }

  def asJava[A, R](func: A => R): java.util.function.Function[A, R] = {
    new java.util.function.Function[A, R] {
      override def apply(t: A): R = func(t)
    }
  }
}
