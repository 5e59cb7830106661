/*
 * Sanitizes actor names by keeping only the allowed characters, so "a b/c" becomes "abc".
 */
package com.daldatix.utils.common.akka

object ActorHelper {
	private val ACTOR_NAME_VALIDATION_PATTERN = """([-\w:@&=+,.!~*'_;])""".r

	def validateName(name: String): String = {
		ACTOR_NAME_VALIDATION_PATTERN.findAllMatchIn(name).mkString("")
	}
}
