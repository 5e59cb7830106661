package com.daldatix.timeseriesstore.model

case class TagKey(name: String, count: Int) {
  def <(t: TagKey) = compareTo(t) < 0
  def >(t: TagKey) = compareTo(t) > 0

  /**
   * Orders by name first and uses count only to break ties, so keys with equal names sort by
   * count.
   */
  def compareTo(t: TagKey): Int = {
    val k = name.compareTo(t.name)
    if (k != 0) {
      k
    } else {
      count - t.count
    }
  }
}

object TagKey {
  /**
   * A key built from a name alone gets count -1.
   */
  def apply(name: String): TagKey = new TagKey(name, -1)

  private final val daldatixPrefix = "im."
  final val name = daldatixPrefix + "name"
  final val metricType = daldatixPrefix + "metric-type"
  final val dsType = daldatixPrefix + "dstype"
  final val step = daldatixPrefix + "step"

  val daldatix: List[String] = List(name, metricType, dsType, step)
  val standard: List[String] = daldatix

  /**
   * Set of prefixes that are considered restricted and cannot be used as part of a tag
   * key for custom typed tagged items.
   */
  val restrictedPrefixes: List[String] = List(daldatixPrefix)

  /**
   * Kept as a set so membership checks do not scan the list.
   */
  private val standardTagKeys: Set[String] = standard.toSet

  /**
   * Returns true if the key starts with one of the restricted prefixes.
   */
  def isRestricted(name: String): Boolean = restrictedPrefixes.exists(x => name.startsWith(x))

  /**
   * Returns true if the key is one of the standard tags.
   */
  def isStandard(name: String): Boolean = standardTagKeys.contains(name)

  /**
   * Returns true if the key is allowed as part of a custom tag. Determined by checking if
   * the key is part of a restricted vocab.
   */
  def isValid(name: String): Boolean = !isRestricted(name) || isStandard(name)
}
