/*
 * Registers the FileSystem entity as a ParamDoubleM2 of named double readings, bounded from 0 to
 * 100.
 */
package com.daldatix.server.metrics.trends

import com.daldatix.server.rememberall.EntityType

@EntityType(name="FileSystem")
case class FileSystemM2(data: List[(String,Double)], iTime: Long, dTime: Long, expire: Long) extends ParamDoubleM2 {
  override def minValue = 0
  override def maxValue = 100.0

  /**
   * Rebuilds as FileSystemM2, so combined results keep this entity type and its bounds.
   */
  override def createCombination(data: List[(String,Double)], iTime: Long, dTime: Long, expire: Long): ParamDoubleM2 = FileSystemM2(data, iTime, dTime, expire)
}
