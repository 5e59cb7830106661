/*
 * Contract for a domain entity carried with its metadata; implementors fix the entity's concrete
 * type through member E.
 */
package com.daldatix.server.rememberall.base.implicits.padded

import com.daldatix.server.rememberall.base.DaldatixEntity
import com.daldatix.server.rememberall.base.implicits.EntityBaseMeta

trait PaddedEntity {
  type E <: DaldatixEntity
  val entity: E
  val meta: EntityBaseMeta
}
trait PaddedEntityObjectBase[OUT <: PaddedEntity, E <: OUT#E]
