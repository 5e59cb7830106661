/*
 * Turns partial functions over a specific message type into untyped Actor.Receive handlers by
 * checking each message's runtime class against a TypeTag, and chains several receives into one.
 */
package com.daldatix.utils.common.akka

import akka.actor.Actor

import scala.reflect.runtime._
import scala.reflect.runtime.universe._

object ReceiveHelper {
  type CustomReceive[A] = PartialFunction[A, Unit]
  private val RUNTIME_MIRROR = universe.runtimeMirror(getClass.getClassLoader)

  implicit def customReceiveToGeneric[A: TypeTag](pf: CustomReceive[A]): Actor.Receive = new PartialFunction[Any, Unit] {
    // Accept only messages whose runtime type conforms to A
    override def isDefinedAt(x: Any): Boolean = x match {
      // The type pattern never matches null, so null messages are reported as undefined;
      // subclasses of A pass the conformance check.
      case ref: AnyRef if RUNTIME_MIRROR.classSymbol(ref.getClass).selfType <:< typeOf[A] => pf.isDefinedAt(ref.asInstanceOf[A])
      case _ => false
    }

    override def apply(v1: Any): Unit = pf(v1.asInstanceOf[A])
  }

  /**
   * The handler's result is discarded so it fits CustomReceive.
   */
  implicit def pfToReceive[A: TypeTag](pf: PartialFunction[A, _]): Actor.Receive = customReceiveToGeneric(pf.andThen(_ => ()))

  def join(receives: Actor.Receive*): Actor.Receive =
    // Earlier receives take precedence; an empty argument list makes reduce throw.
    receives.reduce[Actor.Receive](_.orElse(_))
}
