package com.daldatix.server.rules.manager.alerts

import com.daldatix.ruleengine.{InvisibleScopeKey, ScopeKey}
import com.daldatix.ruleengine.Scope.Scope
import com.daldatix.utils.common.Codecs

class AlertItemKeyGenerator {
  def generateKey(tokens: Iterable[String]): String = {
    // Sorting makes the key independent of the iteration order of the tokens, so the same set
    // always hashes the same.
    val keyTokens = tokens.toSeq.sorted

    Codecs.md5(keyTokens.mkString)
  }
}

/**
  * Used to generated an ID for an alert item from the status tree.
  * We only take into account key parts that are visible objects or those that are explicitly
  * declared as invisible but still identifying (e.g. whenever declaring a dependency between two items)
  */
class StatusAlertItemKeyGenerator(itemKeyGenerator: AlertItemKeyGenerator) {
  def generateKey(scope: Scope, invisibleIdKeys: Set[InvisibleScopeKey]): Either[String, String] = {
    def doesKeyMatch(key: ScopeKey) = key.isVisible || invisibleIdKeys.exists(_ == key)

    val filtered = scope.filterKeys(doesKeyMatch)

    // Every declared invisible identifying key must survive the filter; otherwise no key is
    // produced.
    if (invisibleIdKeys.toSet[ScopeKey].subsetOf(filtered.keySet)) {
      val keyTokens = filtered.map(_.toString)

      // An empty filtered scope yields Left instead of a hash.
      if(keyTokens.nonEmpty)
        Right(itemKeyGenerator.generateKey(keyTokens))
      else
        Left(s"No tokens generated from scope: $scope. Invisible keys: $invisibleIdKeys")
    }
    else Left(s"Not all invisible keys are in scope: $scope. Invisible keys: $invisibleIdKeys")
  }
}
