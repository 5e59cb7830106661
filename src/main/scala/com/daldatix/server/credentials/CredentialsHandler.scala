/*
 * Rebuilds the per-device credential set that a device configuration points to.
 * updateModelCredentials first records the credentials of the existing set named after the device.
 * It then deletes that set and creates an empty one scoped to the device's single address. Four
 * updaters then run in turn for password, SSH key, SNMP community and API key. Each either builds
 * fresh credentials from the supplied values or re-adds recorded credentials whose ids the
 * configuration lists as a JSON array, then writes the new ids back into that configuration field.
 */
package com.daldatix.server.credentials

import java.net.InetAddress
import java.util

import com.daldatix.apidata.ApiJsonProtocols._
import com.daldatix.apidata.collector.clients._
import com.daldatix.apidata.dataobjects.net.Subnet
import com.daldatix.server.devices.parameters.DeviceParameters
import com.daldatix.server.devices.DeviceConfiguration
import com.typesafe.scalalogging.StrictLogging
import org.apache.commons.lang.StringUtils
import spray.json._

import scala.collection.JavaConverters._
import scala.util.Try

class CredentialsHandler(credentialsService: CredentialsService,
                         deviceParameters: DeviceParameters) extends StrictLogging {

  /**
   * Entry point for Java callers: converts the mutable Java map into an immutable Scala map and
   * delegates.
   */
  def updateModelCredentialsJava(deviceName: String,
                                 ipAddress: InetAddress,
                                 deviceConfiguration: DeviceConfiguration,
                                 updatedCredentials: util.HashMap[String, String])= {
    updateModelCredentials(deviceName, ipAddress, deviceConfiguration, updatedCredentials.asScala.toMap)
  }

  def updateModelCredentials(deviceName: String,
                             ipAddress: InetAddress,
                             deviceConfiguration: DeviceConfiguration,
                             updatedCredentials: Map[String, String]) = {
    val credsSetName = s"$deviceName-credentials"
    val maybeCredentialSet = credentialsService.findCredentialSet(credsSetName)
    // Indexes the old set's credentials by id before the set is deleted; this map is the only
    // source for re-adding unchanged credentials later. A credential without an id makes get throw
    // here.
    val credentialsById: Map[Long, Credentials] = maybeCredentialSet match {
      case Some(set) =>  set.credentials.map(c => (c.id.get, c)).toMap
      case None => Map.empty
    }
    // The old set is removed before a set with the same name is added, so the replacement starts
    // with no credentials.
    maybeCredentialSet.foreach { s => credentialsService.removeCredentialSet(s.name) }
    val subnets = Seq(Subnet(ipAddress.getHostAddress, 32))
    val updatedCredentialSet = credentialsService.addCredentialSet(credsSetName, Seq(), subnets)
    val ctx = CredentialsStoreContext(deviceConfiguration, updatedCredentialSet.id.get, updatedCredentials, credentialsById)
    updateCredentialsSetWithParams(ctx)
  }

  private def updateCredentialsSetWithParams(ctx: CredentialsStoreContext): Unit = {

    // Each updater adds to the same new set and writes a different configuration field, so none
    // depends on another's result.
    updatePasswordCredentials(ctx)
    updateSshPassphraseCredentials(ctx)
    updateSnmpCommunityCredentials(ctx)
    updateApiKeyCredentials(ctx)
  }

  /**
   * Resolves a configuration field holding a JSON array of credential ids, such as "[5,7]", to the
   * recorded credentials with those ids. Ids absent from the old set are dropped, an empty field
   * yields nothing, and unparsable text is logged and also yields nothing.
   */
  private def storedCredentialsFor(parameter: String, ctx: CredentialsStoreContext):Seq[Credentials] = {
    Try {
      val jsonParameters: Seq[Long] = {parameter match {
        case p if p.nonEmpty => p.parseJson.convertTo[Seq[Long]]
        case _ => Seq()
      }}
      val savedCredentials = jsonParameters.flatMap { key =>
        ctx.storedCredentials.get(key)
      }
      savedCredentials
    }.recover {
      case e: Exception =>
      logger.error("Failed to get credentials ids.", e)
      Seq()
    }.get
  }

  private def updatePasswordCredentials(ctx: CredentialsStoreContext) = {
    val usernameParameter = ctx.deviceConfiguration.sshConfiguration.usernameParameter
    // The username comes from the configuration, but the password comes only from the caller's
    // updates under the password parameter name; a missing key counts as empty.
    val passwordParameter = ctx.updatedCredentials.getOrElse(deviceParameters.passwordParameter.parameterName, "")

    val passwordCredentials = {
      // With both present, the same pair yields two credentials, one for SSH and one for HTTP
      // basic auth; otherwise the previously stored ones are carried over.
      if (StringUtils.isNotEmpty(usernameParameter) && StringUtils.isNotEmpty(passwordParameter)) Seq(
        SshUsernamePasswordCredentials(username = usernameParameter, password = passwordParameter, privilegedPass = None, description = ""),
        HttpBasicAuthentication(username = usernameParameter, password = passwordParameter, description = "")
      )
      else {
        val storedPasswordParameter = ctx.deviceConfiguration.sshConfiguration.passwordParameter
        storedCredentialsFor(storedPasswordParameter, ctx)
      }
    }
    val ids = passwordCredentials.map { x => credentialsService.addCredentialsToSetWithKey(ctx.credentialSetId, x) }
    // The field is overwritten with the JSON array of returned ids only when something was added;
    // otherwise it keeps its previous text.
    if(ids.nonEmpty) ctx.deviceConfiguration.sshConfiguration.setPasswordParameter(ids.toJson.toString())
  }

  private def updateSshPassphraseCredentials(ctx: CredentialsStoreContext) = {
    val usernameParameter = ctx.deviceConfiguration.sshConfiguration.usernameParameter
    val keyParameter = ctx.deviceConfiguration.sshConfiguration.keyParameter
    val passphraseParameter = ctx.updatedCredentials.getOrElse(deviceParameters.keyPassphraseParameter.parameterName, "")

    val sshCredentialPassphrase = {
      // Unlike the password case, this branch needs only username and key from the configuration,
      // so the passphrase is an empty string when the caller supplied none.
      if (StringUtils.isNotEmpty(usernameParameter) && StringUtils.isNotEmpty(keyParameter)) Seq(
        SshKeyCredentials(username = usernameParameter, key = keyParameter, passphrase = passphraseParameter, privilegedPass = None))
      else {
        val storedPassphraseParameter = ctx.deviceConfiguration.sshConfiguration.keyPassphraseParameter
        storedCredentialsFor(storedPassphraseParameter, ctx)
      }
    }
    val ids = sshCredentialPassphrase.map { x => credentialsService.addCredentialsToSetWithKey(ctx.credentialSetId, x) }
    if(ids.nonEmpty) ctx.deviceConfiguration.sshConfiguration.setKeyPassphraseParameter(ids.toJson.toString())
  }

  private def updateSnmpCommunityCredentials(ctx: CredentialsStoreContext) = {
    val snmpCommunityParameter = ctx.updatedCredentials.getOrElse(deviceParameters.readCommunityParameter.parameterName, "")

    val snmpCredentials ={
      // A supplied community string replaces the stored credentials; otherwise the ids listed in
      // the SNMP community field are carried over.
      if (StringUtils.isNotEmpty(snmpCommunityParameter)) Seq(
        SnmpV2cCredentials(community = snmpCommunityParameter, description = "")
      )
      else {
        val storedSnmpCommunityParameter = ctx.deviceConfiguration.snmpConfiguration.snmpCommunity
        storedCredentialsFor(storedSnmpCommunityParameter, ctx)
      }
    }
    val ids = snmpCredentials.map { x => credentialsService.addCredentialsToSetWithKey(ctx.credentialSetId, x) }
    if(ids.nonEmpty) ctx.deviceConfiguration.snmpConfiguration.setSnmpCommunity(ids.toJson.toString())
  }

  private def updateApiKeyCredentials(ctx: CredentialsStoreContext) = {
    val apiKeyParameter = ctx.updatedCredentials.getOrElse(deviceParameters.apiKeyParam.parameterName, "")

    val apiCredentials ={
      // A supplied key replaces the stored credentials; otherwise the ids in the miscellaneous API
      // key field are carried over.
      if (StringUtils.isNotEmpty(apiKeyParameter)) Seq(
        ApiKey(key = apiKeyParameter, description = "")
      )
      else {
        val storedApiKeyParameter = ctx.deviceConfiguration.miscConfiguration.apiKey
        storedCredentialsFor(storedApiKeyParameter, ctx)
      }
    }
    val ids = apiCredentials.map { x => credentialsService.addCredentialsToSetWithKey(ctx.credentialSetId, x) }
    if(ids.nonEmpty) ctx.deviceConfiguration.miscConfiguration.setApiKey(ids.toJson.toString())
  }
}

/**
 * Carries four things through the updaters: the configuration they mutate, the id of the freshly
 * created set, the caller's raw values and the old credentials indexed by id.
 */
private case class CredentialsStoreContext(deviceConfiguration: DeviceConfiguration,
                           credentialSetId: Long,
                           updatedCredentials: Map[String, String],
                           storedCredentials: Map[Long, Credentials])
