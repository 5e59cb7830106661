package com.daldatix.apidata.dataobjects.net

/**
 * An IPv4 subnet in CIDR notation. low and high are the first and last address of the subnet as
 * numbers, so one subnet lies inside another when its low and high lie between the other's.
 */
case class Subnet(address: String, maskBits: Int) {
  private val mask: Long = (0xFFFFFFFFL << (32 - maskBits)) & 0xFFFFFFFFL

  val low: Long = Subnet.toNumber(address) & mask
  val high: Long = low | (~mask & 0xFFFFFFFFL)

  def isInRange(ip: String): Boolean = {
    val number = Subnet.toNumber(ip)
    number >= low && number <= high
  }

  def getCidrSignature: String = s"$address/$maskBits"
}

object Subnet {
  /**
   * @param cidr e.g. "10.0.0.0/8"
   */
  def apply(cidr: String): Subnet = {
    val Array(address, maskBits) = cidr.split("/")
    Subnet(address, maskBits.toInt)
  }

  private def toNumber(ip: String): Long = ip.split('.').foldLeft(0L)((number, octet) => (number << 8) | octet.toInt)
}
