package com.daldatix.utils.common.boot

import java.io.File

import com.daldatix.utils.common.boot.config.TypesafeConfiguration

/**
 * What an [[Application]] starts with.
 *
 * @param homeDirectory the directory the application keeps its files in
 * @param config        the application's own configuration section
 */
case class Environment(homeDirectory: File, config: TypesafeConfiguration)
