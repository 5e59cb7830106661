/*
 * Maps entity classes to the type name in their EntityType annotation and caches each result in
 * one shared map per hints object. hintFor(entity) uses the runtime class and passes it to the
 * class overload, which reads the annotation only on a cache miss. A name already held by another
 * class is rejected.
 */
package com.daldatix.server.rememberall.base.implicits

import com.daldatix.server.rememberall
import com.daldatix.server.rememberall.base.DaldatixEntity
import com.daldatix.server.rememberall.measurements.entities.base.MeasurementVersion2Base

import scala.collection.concurrent.TrieMap

trait EntityMapperClassHints[E <: DaldatixEntity] {

  private[implicits] val map: TrieMap[Class[_ <: E], String] = TrieMap.empty[Class[_ <: E], String]

  def hintFor(entity: E): String = hintFor(entity.getClass.asInstanceOf[Class[_ <: E]])

  /**
   * Locking makes lookup, duplicate check and put one step, so two threads cannot register one
   * name for two classes.
   */
  def hintFor(clazz: Class[_ <: E]): String = this.synchronized {
    map.get(clazz) match {
      case Some(hintValue) => hintValue
      case None =>
        val annotation = clazz.getAnnotation(classOf[rememberall.EntityType])

        if (annotation == null)
          throw new RuntimeException(s"Class '${clazz.getSimpleName}' was not annotated with '${classOf[rememberall.EntityType].getSimpleName}'")

        val typeName = annotation.name()
        // Example: once class A holds "x", class B annotated "x" throws here, and B is never
        // cached.
        map.find(_._2 == typeName) match {
          case Some(pair) => throw new RuntimeException(s"Type '$typeName' is already in use by ${pair._1.getSimpleName}")
          case None =>
            map.put(clazz, typeName)
            typeName
        }
    }
  }
}

object MeasurementsMapperClassHints extends EntityMapperClassHints[MeasurementVersion2Base]
