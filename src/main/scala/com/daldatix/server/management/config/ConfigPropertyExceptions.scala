/*
 * Runtime exception that wraps the cause when a configuration property value cannot be converted
 * to its requested type.
 */
package com.daldatix.server.management.config

class ConfigPropertyConversionException(msg: String, throwable: Throwable) extends RuntimeException(msg, throwable)
