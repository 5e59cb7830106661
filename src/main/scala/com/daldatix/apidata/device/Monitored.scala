/*
 * Read-only accessors for a monitored item's uid, name and IP address.
 */
package com.daldatix.apidata.device

import java.net.InetAddress

trait Monitored {
  def getUid: String
  def getName: String
  def getIpAddress: InetAddress
}
