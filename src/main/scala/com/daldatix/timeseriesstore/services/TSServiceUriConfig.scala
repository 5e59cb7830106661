/*
 * Builds the host, port and endpoint paths of a time-series service, either from configuration
 * entries under a given path or from optional values. The config-reading apply wraps each entry in
 * Option, so a null string becomes None, and passes everything to the Option-based apply. That
 * apply fills missing values with defaults and joins a shared prefix onto every endpoint path.
 */
package com.daldatix.timeseriesstore.services

import com.daldatix.utils.common.boot.config.TypesafeConfiguration

case class TSServiceUriConfig(val host:String, val port:Int, insertUri:String, fetchUri:String, fetchSnapshotUri:String, suggestUri:String,tagsUri:String,lastUri:String)

object TSServiceUriConfig {
	def apply(path:String, config:TypesafeConfiguration):TSServiceUriConfig ={
			val host = Option(config.getString(s"${path}.host"))
			val port = Option(config.getInt(s"${path}.port"))
			val prefix = Option(config.getString(s"${path}.uri.prefix"))
			val ins = Option(config.getString(s"${path}.uri.insert"))
			val find = Option(config.getString(s"${path}.uri.find"))
			val findSnapshots = Option(config.getString(s"${path}.uri.snapshots"))
			val suggest = Option(config.getString(s"${path}.uri.suggest"))
			val last = Option(config.getString(s"${path}.uri.last"))
			val tags = Option(config.getString(s"${path}.uri.tags"))

			// Tags comes before last here to match the parameter order of the apply below, and the
			// prefix goes last.
			apply(host, port, ins, find, findSnapshots, suggest, tags, last, prefix)
	}


	def apply(

			host: Option[String] = None,
			port: Option[Int] = None,
			insertUri: Option[String] = None,
			fetchUri: Option[String] = None,
			fetchSnapshotUri: Option[String] = None,
			suggestUri: Option[String] = None,
			tagsUri:Option[String]=None,
			lastUri:Option[String]=None,
			prefixUri: Option[String] = None): TSServiceUriConfig = {

		val h = host.getOrElse("localhost")
		val p = port.getOrElse(9000)

		// Insert and fetch default to empty strings, so with no overrides both resolve to just
		// "/metrics".
		val pfu = prefixUri.getOrElse("/metrics")
		val i = insertUri.getOrElse("")
		val f = fetchUri.getOrElse("")
		val fs = fetchSnapshotUri.getOrElse("/snapshots")
		val s = suggestUri.getOrElse("/suggest")
		val ts = tagsUri.getOrElse("/tags")
		val l = lastUri.getOrElse("/last")

		// Prepends the prefix unless the uri already starts with it
		def addP(s:String, p:String) ={
			// With the prefix "/metrics", "/metrics/last" stays unchanged while "/last" becomes
			// "/metrics/last". An empty prefix matches every string, so nothing is added.
			if(s.startsWith(p))
				s
				else
					p + s
		}

		// Only the joined paths are kept; the prefix itself is not stored in the result.
		new TSServiceUriConfig(h, p, addP(i, pfu), addP(f, pfu), addP(fs, pfu), addP(s, pfu), addP(ts, pfu), addP(l, pfu) )
	}

}
