/*
 * Converts SSH, SNMP and HTTP credentials, credential sets, subnets and two DTOs to and from
 * spray-json. Reading a credential first dispatches on its "protocol" field in credentialsFormat,
 * then on its "type" field inside the matching protocol format. Optional ids and strings are
 * pulled out by two private helpers. Writing emits the same "protocol" and "type" tags that
 * reading dispatches on, but replaces secrets with MASKED_PASSWORD, except SSH and HTTP basic
 * passwords on credentials whose keepEncrypted flag is set. Credential sets embed credentials and
 * subnets, so their format delegates element by element to the formats above.
 */
package com.daldatix.server.api.endpoints.credentials

import com.daldatix.apidata._
import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.apidata.collector.clients._
import com.daldatix.apidata.crednetials.{CredentialsDTO, UpdateCredentialsRequest}
import spray.json._

trait CredentialsJsonProtocol extends JsonProtocol with CommonCredentialsJsonProtocol {

  import com.daldatix.apidata.dataobjects.net.Subnet
  import CredentialsJsonProtocol.MASKED_PASSWORD

  /**
   * Derived positionally from the eight constructor parameters of CredentialsDTO, with JSON keys
   * equal to the parameter names.
   */
  implicit val credentialsDtoFormat = jsonFormat8(CredentialsDTO)

  implicit val patchCredentialsDTOFormat = jsonFormat6(UpdateCredentialsRequest)

  implicit val subnetFormat = new RootJsonFormat[Subnet] {
    def write(obj: Subnet): JsValue = JsString(obj.getCidrSignature)
    def read(json: JsValue): Subnet = Subnet.apply(json.convertTo[String])
  }

  // Secrets are written masked unless the credentials are marked to be kept encrypted
  implicit val sshCredentialsFormat: RootJsonFormat[SshCredentials] = new RootJsonFormat[SshCredentials] {
    override def write(credentials: SshCredentials): JsValue = credentials match {
      case sshUsernamePasswordCredentials: SshUsernamePasswordCredentials => {
        // With keepEncrypted set, the stored password is sent unchanged. Otherwise the client only
        // ever sees the mask.
        val passwordToSend = if (sshUsernamePasswordCredentials.keepEncrypted) {
          JsString(sshUsernamePasswordCredentials.password)
        } else {
          JsString(MASKED_PASSWORD)
        }
        val privPassToSend = if (sshUsernamePasswordCredentials.keepEncrypted) {
          // A missing privileged password is written as "", and read turns "" back into None, so
          // that case survives a round trip.
          JsString(sshUsernamePasswordCredentials.privilegedPass.getOrElse(""))
        } else {
          JsString(MASKED_PASSWORD)
        }
        JsObject(
          "protocol" -> JsString("ssh"),
          "type" -> JsString("ssh_username_password"),
          "id" -> (sshUsernamePasswordCredentials.id map {
            // Some(7) is written as 7 and None as JSON null.
            JsNumber(_)
          } getOrElse (JsNull)),
          "username" -> JsString(sshUsernamePasswordCredentials.username),
          "password" -> passwordToSend,
          "privileged-password" -> privPassToSend,
          "description" -> JsString(sshUsernamePasswordCredentials.description))
      }
      // Key, passphrase and privileged password are masked unconditionally; keepEncrypted is not
      // consulted for key credentials.
      case sshKeyCredentials: SshKeyCredentials => JsObject(
        "protocol" -> JsString("ssh"),
        "type" -> JsString("ssh_private_key"),
        "id" -> (sshKeyCredentials.id map {
          JsNumber(_)
        } getOrElse (JsNull)),
        "username" -> JsString(sshKeyCredentials.username),
        "key" -> JsString(MASKED_PASSWORD),
        "passphrase" -> JsString(MASKED_PASSWORD),
        "privileged-password" -> JsString(MASKED_PASSWORD),
        "description" -> JsString(sshKeyCredentials.description))
    }

    override def read(json: JsValue): SshCredentials = {
      // Only the two listed type strings have a case; any other value raises a scala.MatchError
      // rather than a DeserializationException.
      json.asJsObject.getFieldsWithValidation("type") match {
        case Seq(JsString("ssh_username_password")) =>
          json.asJsObject.getFieldsWithValidation("username", "password", "description") match {
            case Seq(JsString(username), JsString(password), JsString(description)) => {
              // The id is read leniently here: a missing or non-numeric id becomes None instead of
              // failing. BigDecimal.toLong truncates, so 12.9 becomes 12.
              val id = json.asJsObject.getFields("id").headOption collect { case JsNumber(id) => id.toLong }
              val privPass = json.asJsObject.getFields("privileged-password").headOption collect { case JsString(p) if p.nonEmpty => p }
              SshUsernamePasswordCredentials(id, username, password, privPass, description)
            }
            case _ => throw DeserializationException("'username', 'password' and 'description' fields expected")
          }
        case Seq(JsString("ssh_private_key")) =>
          json.asJsObject.getFieldsWithValidation("username", "key", "description") match {
            case Seq(JsString(username), JsString(key), JsString(description)) => {
              // Passphrase is optional and defaults to "" when absent or not a string.
              val passphrase = json.asJsObject.getFields("passphrase").headOption collect { case JsString(p) => p } getOrElse ("")
              val privPass = json.asJsObject.getFields("privileged-password").headOption collect { case JsString(p) if p.nonEmpty => p }
              SshKeyCredentials(getIdFromJson(json), username, key, passphrase, privPass, description)
            }
            case _ => throw DeserializationException("'username', 'key', 'passphrase' and 'description' fields expected")
          }
      }
    }
  }

  /**
   * SNMP credentials select v1, v2c or v3 by "type". Unlike the SSH reader, the per-type fields
   * are fetched with plain getFields.
   */
  implicit val snmpCredentialsFormat: RootJsonFormat[SnmpCredentials] = new RootJsonFormat[SnmpCredentials] {
    override def read(json: JsValue): SnmpCredentials = {
      json.asJsObject.getFieldsWithValidation("type") match {
        case Seq(JsString("snmp_v1")) =>
          // getFields returns only the keys that are present, so a missing community or
          // description shortens the Seq and lands in the error case.
          json.asJsObject.getFields("community", "description") match {
            case Seq(JsString(community), JsString(description)) => SnmpV1Credentials(getIdFromJson(json), community, description)
            case _ => throw DeserializationException("'community' and 'description' fields expected")
          }
        case Seq(JsString("snmp_v2c")) =>
          json.asJsObject.getFields("community", "description") match {
            case Seq(JsString(community), JsString(description)) => SnmpV2cCredentials(getIdFromJson(json), community, description)
            case _ => throw DeserializationException("'community' and 'description' fields expected")
          }
        case Seq(JsString("snmp_v3")) =>
          json.asJsObject.getFields("security_level", "security_name", "description") match {
            case Seq(JsString(securityLevel), JsString(securityName), JsString(description)) =>
              SnmpV3Credentials(
                getIdFromJson(json),
                securityLevel,
                securityName,
                getOptionStringFromJson(json, "auth_protocol"),
                getOptionStringFromJson(json, "auth_passphrase"),
                getOptionStringFromJson(json, "priv_protocol"),
                getOptionStringFromJson(json, "priv_passphrase"),
                description)
            case _ => throw DeserializationException("'id', 'security_level', 'security_name' and 'description' fields expected")
          }
      }
    }

    // Community strings and both v3 passphrases are always masked. Protocol names are plain
    // settings and go out as-is, or as null when unset.
    override def write(credentials: SnmpCredentials): JsValue = credentials match {
      case snmpV1: SnmpV1Credentials => JsObject(
        "protocol" -> JsString("snmp"),
        "type" -> JsString("snmp_v1"),
        "id" -> (snmpV1.id map (JsNumber(_)) getOrElse JsNull),
        "community" -> JsString(MASKED_PASSWORD),
        "description" -> JsString(snmpV1.description))

      case snmpV2c: SnmpV2cCredentials => JsObject(
        "protocol" -> JsString("snmp"),
        "type" -> JsString("snmp_v2c"),
        "id" -> (snmpV2c.id map (JsNumber(_)) getOrElse JsNull),
        "community" -> JsString(MASKED_PASSWORD),
        "description" -> JsString(snmpV2c.description))

      case snmpV3: SnmpV3Credentials => JsObject(
        "protocol" -> JsString("snmp"),
        "type" -> JsString("snmp_v3"),
        "id" -> (snmpV3.id map (JsNumber(_)) getOrElse JsNull),
        "security_level" -> JsString(snmpV3.securityLevel),
        "security_name" -> JsString(snmpV3.securityName),
        "auth_protocol" -> (snmpV3.authProtocol map (JsString(_)) getOrElse JsNull),
        "auth_passphrase" -> JsString(MASKED_PASSWORD),
        "priv_protocol" -> (snmpV3.privProtocol map (JsString(_)) getOrElse JsNull),
        "priv_passphrase" -> JsString(MASKED_PASSWORD),
        "description" -> JsString(snmpV3.description))
    }
  }

  /**
   * HTTP credentials are either an API key, read from the "api_key" field, or basic
   * username/password authentication.
   */
  implicit val httpCredentialsFormat: RootJsonFormat[HttpCredentials] = new RootJsonFormat[HttpCredentials] {
    override def read(json: JsValue): HttpCredentials = {
      json.asJsObject.getFieldsWithValidation("type") match {
        case Seq(JsString("api_key")) =>
          json.asJsObject.getFields("api_key", "description") match {
            case Seq(JsString(key), JsString(description)) => ApiKey(getIdFromJson(json), key, description)
            case _ => throw DeserializationException("'key' and 'description' fields expected")
          }
        case Seq(JsString("basic_authentication")) =>
          json.asJsObject.getFields("username", "password", "description") match {
            case Seq(JsString(username), JsString(password), JsString(description)) => HttpBasicAuthentication(getIdFromJson(json), username, password, description)
            case _ => throw DeserializationException("'username', 'password' and 'description' fields expected")
          }
      }
    }

    // As with SSH passwords, a basic-auth password is revealed only when keepEncrypted is set. An
    // API key is always masked.
    override def write(credentials: HttpCredentials): JsValue = credentials match {
      case basicAuthentication: HttpBasicAuthentication => {
        val passwordOutput = if (basicAuthentication.keepEncrypted) {
          JsString(basicAuthentication.password)
        } else {
          JsString(MASKED_PASSWORD)
        }
        JsObject(
          "protocol" -> JsString("http"),
          "type" -> JsString("basic_authentication"),
          "id" -> (basicAuthentication.id map (JsNumber(_)) getOrElse (JsNull)),
          "username" -> JsString(basicAuthentication.username),
          "password" -> passwordOutput,
          "description" -> JsString(basicAuthentication.description))
      }
      case apiKey: ApiKey => JsObject(
        "protocol" -> JsString("http"),
        "type" -> JsString("api_key"),
        "id" -> (apiKey.id map (JsNumber(_)) getOrElse (JsNull)),
        "api_key" -> JsString(MASKED_PASSWORD),
        "description" -> JsString(apiKey.description))
    }
  }

  /**
   * Top-level entry point for any Credentials. Write calls toJson on the runtime subtype, which
   * resolves the implicit protocol formats above.
   */
  implicit val credentialsFormat: RootJsonFormat[Credentials] = new RootJsonFormat[Credentials] {
    override def write(credentials: Credentials): JsValue = {
      credentials match {
        case sshCredentials: SshCredentials => sshCredentials.toJson
        case snmpCredentials: SnmpCredentials => snmpCredentials.toJson
        case httpCredentials: HttpCredentials => httpCredentials.toJson
      }
    }

    override def read(json: JsValue): Credentials = {
      // A missing or unrecognised "protocol" matches no case and raises a scala.MatchError.
      json.asJsObject.getFields("protocol") match {
        case Seq(JsString("ssh")) => json.convertTo[SshCredentials]
        case Seq(JsString("snmp")) => json.convertTo[SnmpCredentials]
        case Seq(JsString("http")) => json.convertTo[HttpCredentials]
      }
    }
  }

  private def getIdFromJson(json: JsValue) = {
    json.asJsObject.getFields("id") match {
      case Seq() => None
      case Seq(JsNull) => None
      case Seq(JsNumber(id)) => Some(id.toLong)
    }
  }

  /**
   * Same three-way rule as getIdFromJson, but for string values: absent or null gives None, and a
   * non-string throws a MatchError.
   */
  private def getOptionStringFromJson(json: JsValue, key: String) = {
    json.asJsObject.getFields(key) match {
      case Seq() => None
      case Seq(JsNull) => None
      case Seq(JsString(value)) => Some(value)
    }
  }

  /**
   * Each element of "credentials" goes through credentialsFormat, so every element needs its own
   * "protocol" and "type". The id is optional, while name, credentials and subnets are required.
   */
  implicit val credentialSetFormat: RootJsonFormat[CredentialSet] = new RootJsonFormat[CredentialSet] {
    override def read(json: JsValue): CredentialSet = {
      json.asJsObject.getFieldsWithValidation("name", "credentials", "subnets") match {
        case Seq(JsString(name), JsArray(credentials), JsArray(subnets)) =>
          CredentialSet(
            getIdFromJson(json),
            name,
            credentials.map(_.convertTo[Credentials]),
            subnets.map(_.convertTo[SubnetWithId](SubnetWithIdFormat)))
      }
    }

    override def write(obj: CredentialSet): JsValue = {
      JsObject(
        "id" -> (obj.id map (JsNumber(_)) getOrElse (JsNull)),
        "name" -> JsString(obj.name),
        "credentials" -> obj.credentials.toJson,
        "subnets" -> obj.subnets.toJson(seqFormat(SubnetWithIdFormat))
      )
    }
  }

  /**
   * Single-field patch body for a credential set.
   */
  implicit val patchCredentialSetFormat: RootJsonFormat[PatchCredentialSet] = jsonFormat1(PatchCredentialSet)
}

object CredentialsJsonProtocol {
  /**
   * Fixed placeholder written in place of every masked secret field.
   */
  val MASKED_PASSWORD = "***** Hidden Password *****"
}
