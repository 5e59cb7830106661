/*
 * Groups named credentials with the subnets they apply to, where each subnet carries an optional
 * id. The companion helpers wrap plain subnets, or strings handed to Subnet, into these id-tagged
 * entries.
 */
package com.daldatix.apidata.collector.clients

import com.daldatix.apidata.dataobjects.net.Subnet

case class CredentialSet(id: Option[Long], name: String, credentials: Seq[Credentials], subnets: Seq[SubnetWithId])

object CredentialSet {
  // Builds a credential set from plain subnets, none of which has an id yet
  def apply2(id: Option[Long], name: String, credentials: Seq[Credentials], subnets: Seq[Subnet]): CredentialSet =
    CredentialSet(id, name, credentials, subnets.map(sn => SubnetWithId(id = None, subnet = sn)))
}

case class SubnetWithId(id: Option[Long], subnet: Subnet)
object SubnetWithId {
  def apply(id: Option[Long], cidr: String): SubnetWithId = SubnetWithId(id, Subnet(cidr))

  /**
   * Option(id) on a Long always gives Some, unlike the Option-taking overload above.
   */
  def apply(id: Long, cidr: String): SubnetWithId = SubnetWithId(Option(id), Subnet(cidr))
}
