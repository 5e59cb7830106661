package com.daldatix.server.rememberall.utils

import java.security.MessageDigest

import org.apache.commons.codec.binary.Hex

/**
 * utils specific to mongo and daldatix conventions of using it...
 */
object MongoDaldatixUtils {

  private val MaxMongoNameSpace = 115

  /**
   * the method returns a shortened name if it is longer than the allowed length in Mongo.
   * the space left for the collection name is the mongo namespace limit minus the database name length.
   * when shortening, the kept start of the name gets the hex MD5 digest of the full name appended.
   */
  def limitCollectionNameIfNeeded(wantedCollectionName: String, dbName: String): String = {

    // Lazy, so the digest is computed only when a branch uses it.
    lazy val suffix = Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(wantedCollectionName.getBytes));

    val allowedCollectionNameLength = MaxMongoNameSpace - dbName.length

    if (allowedCollectionNameLength < wantedCollectionName.length) {
      // MD5 hex is always 32 characters. With a 15-character dbName, 100 are allowed, so a
      // 130-character name keeps 68 characters plus the digest.
      wantedCollectionName.take(allowedCollectionNameLength - suffix.length) + suffix
    } else {
      // The name fits within the allowed length, so it is kept whole, even when it contains a '/'.
      wantedCollectionName
    }
  }

}
