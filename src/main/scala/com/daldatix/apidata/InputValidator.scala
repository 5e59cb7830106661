/*
 * Subclasses of InputValidator are checked while they are constructed, and an
 * IllegalArgumentException is thrown if any String inside them fully matches a blacklisted regex.
 * The pattern lists live in mutable vars on the companion object and are set through the update
 * methods, so they must be set before instances are created. getAllValues collects the strings by
 * walking Options, Maps, Iterables and the fields of Products. validateInput then tests every
 * pattern against every collected string.
 */
package com.daldatix.apidata

/**
  * Iterate all the variables recursively from "Any" type
  * And validate  the variable in client request
  */
class InputValidator(validateSpecialCharacters: Boolean = true, validateHtmlTags: Boolean = true) {

  // Patterns are tested with matches(), so the pattern "<" rejects only a value that is exactly
  // "<", while ".*<.*" rejects any value containing it.
  if (validateSpecialCharacters && !InputValidator.validateInput(this, InputValidator.blacklistSpecialCharacters))
    throw new IllegalArgumentException("input contains forbidden characters")

  if (validateHtmlTags && !InputValidator.validateInput(this, InputValidator.blacklistHtmlTags))
    throw new IllegalArgumentException("input contains forbidden characters")
}

object InputValidator {
  /**
   * None skips this check entirely.
   */
  var blacklistSpecialCharacters: Option[Seq[String]] = None

  def updateBlacklistSpecialCharacters(updatedBlacklistSpecialCharacters: Option[Seq[String]]): Unit = {
    blacklistSpecialCharacters = updatedBlacklistSpecialCharacters
  }

  var blacklistHtmlTags: Option[Seq[String]] = None

  def updateBlacklistHtmlTags(updatedBlacklistHtmlTags: Option[Seq[String]]): Unit = {
    blacklistHtmlTags = updatedBlacklistHtmlTags
  }

  def getAllValues(cc: AnyRef): Seq[String] = {
    @annotation.tailrec
    def unwrap(o: Any): Any = o match {
      // Some(Some("a")) unwraps to "a". None is a Product with arity 0, so it falls through to the
      // empty result.
      case Some(s: AnyRef) => unwrap(s)
      case something => something
    }

    unwrap(cc) match {
      case value: String => Seq(value)
      case map: Map[AnyRef, AnyRef] @unchecked => (map.keys.flatMap(getAllValues) ++ map.values.flatMap(getAllValues)).toSeq
      case iter: Iterable[AnyRef] @unchecked => iter.flatMap(getAllValues).toSeq
      case product: Product if product.productArity > 0 =>
        // Fields are read through reflection, including private ones, which is why setAccessible
        // is called on each field.
        product.getClass.getDeclaredFields.foldLeft(Seq.empty[String]) { (a, f) =>
          f.setAccessible(true)
          a ++ getAllValues(f.get(product))
        }
      case _ => Seq.empty
    }
  }

  def validateInput(cc: AnyRef, blackListRegex: Option[Seq[String]]): Boolean = {
    blackListRegex.forall {
      regex =>
        getAllValues(cc).forall(value => regex.forall(r => !String.valueOf(r).r.pattern.matcher(value).matches()))
    }
  }
}
