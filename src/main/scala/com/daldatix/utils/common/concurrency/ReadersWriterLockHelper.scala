package com.daldatix.utils.common.concurrency

import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Many readers or one writer at a time, per instance. Both locks are reentrant, and a writer may
 * also read; a reader must not ask to write.
 */
trait ReadersWriterLockHelper {

  private val lock = new ReentrantReadWriteLock()

  def read[A](f: => A): A = {
    lock.readLock().lock()
    try f finally lock.readLock().unlock()
  }

  def write[A](f: => A): A = {
    lock.writeLock().lock()
    try f finally lock.writeLock().unlock()
  }
}
