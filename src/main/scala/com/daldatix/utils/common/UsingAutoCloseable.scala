/*
 * Runs a function on an AutoCloseable resource and then closes it in a finally block, much like
 * Java's try-with-resources.
 */
package com.daldatix.utils.common

import scala.util.control.NonFatal

/**
	* Managing AutoCloseable resources.
	*/
object UsingAutoCloseable {
	/**
		* Applies the specified function to the resource, then closes the resource.
		*/
	def withResources[T <: AutoCloseable, V](r: => T)(f: T => V): V = {
		val resource: T = r
		require(resource != null, "resource is null")
		// Holds the body's non-fatal exception so that a failure in close is attached to it as
		// suppressed instead of replacing it.
		var exception: Throwable = null
		try {
			f(resource)
		} catch {
			case NonFatal(e) =>
				exception = e
				throw e
		} finally {
			closeAndAddSuppressed(exception, resource)
		}
	}

	private def closeAndAddSuppressed(e: Throwable, resource: AutoCloseable): Unit = {
		if (e != null) {
			try {
				resource.close()
			} catch {
				case NonFatal(suppressed) =>
					e.addSuppressed(suppressed)
			}
		} else {
			resource.close()
		}
	}
}
