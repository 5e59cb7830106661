package com.daldatix.ruleengine

import com.daldatix.apidata.metrics.GlobalTags
import com.daldatix.server.common.RuleConfigurationSet

/**
 * Values are untyped, so readers must match on type, as the getters below do.
 */
object Scope {
	// Used for type-hinting
	type Scope = Map[ScopeKey, Any]

	/**
	 * Creates a scope with visible values.
	 * @param vars The key/values to be visible.
	 * @return The immutable scope instance to be used.
	 */
	def apply(vars: (String, Any)*): Scope = apply(vars.toMap)

	/**
	 * Creates a scope with visible or invisible values.
	 * @param vars The key/values to be placed in the scope.
	 * @param isVisible Boolean flag controlling the visibility of the scope values.
	 * @return The immutable scope instance to be used.
	 */
	def apply(vars: Map[String, Any], isVisible: Boolean=true): Scope = {
		// Distinct names map to distinct keys, so the result has the same size as the input.
		// Invisible keys built here never carry a namespace.
		vars.map( kv => {
			val key = {
				if (isVisible) {
					VisibleScopeKey(kv._1)
				} else {
					InvisibleScopeKey(kv._1)
				}
			}
			
			key -> kv._2
		})
	}

	/**
	 * Creates a scope with invisible values.
	 * @param vars The key/values to be invisible.
	 * @return The immutable scope instance to be used.
	 */
	def invisible(vars: (String, Any)*): Scope = invisible(vars.toMap)

	/**
	 * Creates a scope with invisible values.
	 * @param vars The variables to be placed in the scope.
	 * @return The immutable scope instance to be used.
	 */
	def invisible(vars: Map[String, Any]): Scope = apply(vars, isVisible = false)

	/**
	 * A portable class to add convenient functions into Scope instances.
	 * @param scope The scope instance.
	 */
	final implicit class ScopeValueHelper(val scope: Scope) extends AnyVal {
		/**
		 * Returns only visible elements from the scope.
		 */
		def visible(): Map[VisibleScopeKey, Any] = scope.collect{ case (key: VisibleScopeKey, v) => key -> v }
		/**
		 * Returns only invisible elements from the scope.
		 */
		def invisible(): Map[InvisibleScopeKey, Any] = scope.collect { case (key: InvisibleScopeKey, v) => key -> v }

		/**
		 * Returns a visible value if exists in the current scope.
		 * @param key The key of the value being looked for.
		 */
		def getVisible(key: String): Option[Any] = scope.get(VisibleScopeKey(key))

		/**
		 * Returns an invisible value if exists in the current scope.
		 * @param key The key of the value being looked for.
		 */
		def getInvisible(key: String, namespace: Option[String] = None): Option[Any] = scope.get(InvisibleScopeKey(key, namespace))

		/**
		 * Creates a new scope with a visible value.
		 * @param key The key of the value being placed.
		 * @param value The value to be placed.
		 * @return A new scope with the requested change.
		 */
		def withVisible(key: String, value: Any): Scope = scope ++ Map(VisibleScopeKey(key) -> value)

		/**
		 * Creates a new scope with an invisible value.
		 * @param key The key of the value being placed.
		 * @param value The value to be placed.
		 * @return A new scope with the requested change.
		 */
		def withInvisible(key: String, value: Any, namespace: Option[String] = None): Scope = scope ++ Map(InvisibleScopeKey(key, namespace) -> value)

		/**
		 * Returns the current full configuration set (if exists).
		 */
		def getConfiguration: Option[RuleConfigurationSet] = {
			// Looks up the key with no namespace, so a configuration stored under a namespace is
			// not found here. A present value of any other type throws instead of returning None.
			getInvisible(ScopeValueHelper.CONFIGURATION_SCOPE_KEY).map {
				case config: RuleConfigurationSet => config
				case wrongObject => throw new IllegalStateException(s"Expected configuration in the scope, but got: $wrongObject")
			}
		}

		/**
		 * Creates a new scope with an updated configuration.
		 * @param configuration The configuration to be placed.
		 * @return A new scope with the requested change.
		 */
		def withConfiguration(configuration: RuleConfigurationSet): Scope = withInvisible(ScopeValueHelper.CONFIGURATION_SCOPE_KEY, configuration)

		/**
		 * Returns the device ID of the scope.
		 */
		def getDeviceId: Option[String] = getVisible(GlobalTags.DeviceId).map {
			// A device ID stored under the same name as a non-String value throws here, while an
			// absent one gives None.
			case deviceId: String => deviceId
			case wrongObject => throw new IllegalStateException(s"Expected device-id in the scope, but got: $wrongObject")
		}

		/**
		 * Creates a new scope with an updated device ID.
		 * @param deviceId The device ID to be placed
		 * @return A new scope with the requested change
		 */
		def withDeviceId(deviceId: String): Scope = withVisible(GlobalTags.DeviceId, deviceId)
	}
	object ScopeValueHelper {
		private val CONFIGURATION_SCOPE_KEY = "configuration"
		private val DEVICE_ID_SCOPE_KEY = "device-id"
	}
}

/**
 * A key of a value placed in a scope.
 */
sealed trait ScopeKey {
	/**
	 * The name of the key.
	 */
	def name: String

	/**
	 * Whether the value under this key is visible.
	 */
	def isVisible: Boolean
}

/**
 * A key of a visible scope value.
 * @param name The name of the key.
 */
case class VisibleScopeKey(name: String) extends ScopeKey {
	override def isVisible: Boolean = true
}

/**
 * A key of an invisible scope value.
 * @param name The name of the key.
 * @param namespace An optional namespace of the key.
 */
case class InvisibleScopeKey(name: String, namespace: Option[String] = None) extends ScopeKey {
	/**
	 * Case class equality keeps a visible and an invisible key of the same name apart, so both
	 * values can sit in one scope without overwriting each other.
	 */
	override def isVisible: Boolean = false
}

/**
 * Lets callers pass a plain namespace string. The case class's own apply takes an Option, and
 * InvisibleScopeKey("a", Some("n")) equals InvisibleScopeKey("a", "n").
 */
object InvisibleScopeKey {
	// Creates a key within the given namespace
	def apply(name: String, namespace: String): InvisibleScopeKey = new InvisibleScopeKey(name, Some(namespace))
}
