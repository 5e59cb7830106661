/*
 * Converts the collector API's values to and from JSON with spray-json: collector state, several
 * kinds of credentials, credential sets, device parameters, tasks and task results, metrics,
 * interrogation report cards and monitoring status changes. Each type with several variants is
 * written as one JSON object that carries a discriminator field ("type", "parameterType" or
 * "state"). Reading matches on that field and hands the rest to a per-variant format or
 * constructor. The private helpers getIdFromJson and getOptionStringFromJson treat a missing field
 * and a JSON null alike. Most readers fail with an exception on an unexpected shape rather than
 * falling back to a default.
 */
package com.daldatix.apidata

import com.daldatix.apidata.backup.dto.services.DeviceSourceStatus
import com.daldatix.apidata.collector.InterrogationReportCard.{InterrogationReportCardFailure, InterrogationReportCardResult, InterrogationReportCardSuccess, InterrogationReportCardCredentials}
import com.daldatix.apidata.collector._
import com.daldatix.apidata.collector.clients._
import com.daldatix.apidata.collector.taskmanager._
import com.daldatix.apidata.device.{DeviceInfo, _}
import com.daldatix.apidata.json.JsonProtocol
import com.daldatix.apidata.metrics.{ComplexMetric, DoubleMetric, Metric, MetricMessage, TagsMap}
import com.daldatix.apidata.service.{ServiceInformation, SystemProperties}
import spray.json._

/**
 * The formats are implicits in one trait so that they can resolve each other. jsonFormatN reads
 * the formats of its field types when its val is initialised. A case-class format must therefore
 * come after the implicit vals it depends on, or it captures null. Implicit objects are
 * initialised lazily, so their position does not matter.
 */
trait ApiJsonProtocols extends JsonProtocol with DefaultJsonProtocol with CommonCredentialsJsonProtocol {

  /**
   * Field names in the JSON are taken from the constructor parameter names of ServiceInformation.
   * Renaming a parameter changes the wire format.
   */
  implicit val serviceInfoFormat = jsonFormat3(ServiceInformation)

  implicit val systemPropertiesFormat = jsonFormat1(SystemProperties)

  /**
   * Writes {"state": <toString of the state>}. Reading accepts only "Active" and "Idle". Any other
   * string raises a MatchError, and a missing "state" key raises NoSuchElementException. A round
   * trip works only while the state's toString yields exactly those names.
   */
  implicit object CollectorStateFormat extends RootJsonFormat[CollectorState] {
    override def write(obj: CollectorState): JsValue = JsObject(("state", JsString(obj.toString)))

    //noinspection AccessorLikeMethodIsUnit
    override def read(json: JsValue): CollectorState = {
      val state = json.asJsObject.fields("state")

      state match {
        case JsString("Active") => CollectorState.Active
        case JsString("Idle") => CollectorState.Idle
      }
    }
  }

  implicit val collectorInfoFormat = jsonFormat2(CollectorInfo)

  implicit val collectorNetworkAssociationFormat = jsonFormat2(CollectorNetworkAssociation(_, _))

  implicit val collectorFormat = jsonFormat2(Collector)

  /**
   * Reads and writes SSH key credentials. The passphrase is read in a separate step from the other
   * fields.
   */
  implicit val sshKeyCredentialsFormat: RootJsonFormat[SshKeyCredentials] = new RootJsonFormat[SshKeyCredentials] {
    override def read(json: JsValue): SshKeyCredentials = {
      // getFields returns only the fields that are present, in the order requested. With no
      // "privileged-password" it yields two values and the second case applies. An empty
      // privileged password becomes None.
      val sshKeyCredentials = json.asJsObject.getFields("username", "key", "privileged-password") match {
        case Seq(JsString(username), JsString(key), JsString(privilegedPass)) =>
          SshKeyCredentials(username, key, "", privilegedPasswordStringToOptional(privilegedPass))
        case Seq(JsString(username), JsString(key)) =>
          SshKeyCredentials(username, key, "", None)
        case _ => throw DeserializationException("'username', 'key' and 'description' fields expected")
      }
      // the passphrase is optional and defaults to an empty string
      val passphrase = json.asJsObject.getFields("passphrase").headOption.collect {
        case JsString(value) => value
      }.getOrElse("")
      sshKeyCredentials.copy(passphrase = passphrase)
    }

    // All four keys are always written. A None privileged password is written as "", and the
    // reader turns that back into None. The passphrase is written even when it is empty.
    override def write(obj: SshKeyCredentials): JsValue = JsObject(
      "username" -> JsString(obj.username),
      "key" -> JsString(obj.key),
      "passphrase" -> JsString(obj.passphrase),
      "privileged-password" -> JsString(obj.privilegedPass.getOrElse("")))
  }

  /**
   * Reads and writes username/password SSH credentials. Id, privileged password and description
   * are optional on input.
   */
  implicit val sshUsernamePassFormat: RootJsonFormat[SshUsernamePasswordCredentials] = new RootJsonFormat[SshUsernamePasswordCredentials] {
    override def read(json: JsValue): SshUsernamePasswordCredentials = {
      // getFields drops missing keys, so the values shift position and the case is chosen by how
      // many there are. A body of username "a", password "b" and description "d" yields three
      // strings. It has no "privileged-password" key, so the guard skips the third case and the
      // fourth one stores "d" as the description. An object with all five keys and a null id takes
      // the second case.
      json.asJsObject.getFields("id", "username", "password", "privileged-password", "description") match {
        case Seq(JsNumber(id), JsString(username), JsString(password), JsString(privilegedPass), JsString(description)) =>
          SshUsernamePasswordCredentials(Some(id.longValue), username, password, privilegedPasswordStringToOptional(privilegedPass), description)
        case Seq(JsNull, JsString(username), JsString(password), JsString(privilegedPass), JsString(description)) =>
          SshUsernamePasswordCredentials(username, password, privilegedPasswordStringToOptional(privilegedPass), description)
        case Seq(JsString(username), JsString(password), JsString(privilegedPass)) if json.asJsObject.fields.contains("privileged-password") =>
          SshUsernamePasswordCredentials(username, password, privilegedPasswordStringToOptional(privilegedPass))
        case Seq(JsString(username), JsString(password), JsString(description)) =>
          SshUsernamePasswordCredentials(username, password, None, description)
        case Seq(JsString(username), JsString(password)) =>
          SshUsernamePasswordCredentials(username, password, None)
        case _ => throw DeserializationException("'username', 'password' and 'description' fields expected")
      }
    }

    // Every key is always written, with the id as null when absent. Output of this writer, read
    // back, therefore takes the first or second case of the reader.
    override def write(obj: SshUsernamePasswordCredentials): JsValue = JsObject(
      "id" -> obj.id.map(id => JsNumber(id)).getOrElse(JsNull),
      "username" -> JsString(obj.username),
      "password" -> JsString(obj.password),
      "privileged-password" -> JsString(obj.privilegedPass.getOrElse("")),
      "description" -> JsString(obj.description))
  }

  /**
   * Maps the empty string to None so that the "" written for an absent value reads back as absent.
   * For example, "" gives None and "x" gives Some("x").
   */
  private def privilegedPasswordStringToOptional(privilegedPass: String): Option[String] =
    if (privilegedPass.nonEmpty) Some(privilegedPass) else None

  /**
   * SNMP v1 carries only the community string. It is written from readCommunity, and no id or
   * description is stored.
   */
  implicit val snmpV1Format: RootJsonFormat[SnmpV1Credentials] = new RootJsonFormat[SnmpV1Credentials] {
    override def read(json: JsValue): SnmpV1Credentials = {
      json.asJsObject.getFields("community") match {
        case Seq(JsString(community)) => SnmpV1Credentials(community)
        case _ => throw DeserializationException("'community' and 'description' fields expected")
      }
    }

    override def write(obj: SnmpV1Credentials): JsValue = JsObject(
      "community" -> JsString(obj.readCommunity))
  }

  /**
   * SNMP v2c keeps an optional id alongside the community. A missing or null "id" reads as None.
   */
  implicit val snmpV2cFormat: RootJsonFormat[SnmpV2cCredentials] = new RootJsonFormat[SnmpV2cCredentials] {
    override def read(json: JsValue): SnmpV2cCredentials = {
      json.asJsObject.getFields("community") match {
        case Seq(JsString(community)) => SnmpV2cCredentials(getIdFromJson(json), community)
        case _ => throw DeserializationException("'community' and 'description' fields expected")
      }
    }

    override def write(obj: SnmpV2cCredentials): JsValue = JsObject(
      "id" -> obj.id.map(id => JsNumber(id)).getOrElse(JsNull),
      "community" -> JsString(obj.community))
  }

  /**
   * Only security_level and security_name are required. The protocol and passphrase fields are
   * optional, missing or null reads as None, and a missing description becomes "".
   */
  implicit val snmpV3Format: RootJsonFormat[SnmpV3Credentials] = new RootJsonFormat[SnmpV3Credentials] {
    override def read(json: JsValue): SnmpV3Credentials = {
      json.asJsObject.getFields("security_level", "security_name") match {
        case Seq(JsString(securityLevel), JsString(securityName)) =>
          new SnmpV3Credentials(getIdFromJson(json), securityLevel, securityName,
            getOptionStringFromJson(json, "auth_protocol"),
            getOptionStringFromJson(json, "auth_passphrase"),
            getOptionStringFromJson(json, "priv_protocol"),
            getOptionStringFromJson(json, "priv_passphrase"),
            getOptionStringFromJson(json, "description").getOrElse(""))
        case _ => throw DeserializationException("'security_level' and 'security_name' fields expected")
      }
    }

    // Absent optional values are written as JSON null, which getOptionStringFromJson reads back as
    // None.
    override def write(obj: SnmpV3Credentials): JsValue = JsObject(
      "id" -> obj.id.map(id => JsNumber(id)).getOrElse(JsNull),
      "security_level" -> JsString(obj.securityLevel),
      "security_name" -> JsString(obj.securityName),
      "auth_protocol" -> obj.authProtocol.map(protocol => JsString(protocol)).getOrElse(JsNull),
      "auth_passphrase" -> obj.authPassphrase.map(passphrase => JsString(passphrase)).getOrElse(JsNull),
      "priv_protocol" -> obj.privProtocol.map(protocol => JsString(protocol)).getOrElse(JsNull),
      "priv_passphrase" -> obj.privPassphrase.map(passphrase => JsString(passphrase)).getOrElse(JsNull),
      "description" -> JsString(obj.description))
  }

  /**
   * An API key with an optional id. The id is written as null when absent and read back as None.
   */
  implicit val apiKeyFormat: RootJsonFormat[ApiKey] = new RootJsonFormat[ApiKey] {
    override def read(json: JsValue): ApiKey = {
      json.asJsObject.getFields("key") match {
        case Seq(JsString(key)) => ApiKey(getIdFromJson(json), key)
        case _ => throw DeserializationException("'key' field expected")
      }
    }

    override def write(obj: ApiKey): JsValue = JsObject(
      "id" -> obj.id.map(id => JsNumber(id)).getOrElse(JsNull),
      "key" -> JsString(obj.key))
  }

  /**
   * HTTP basic authentication: username and password are required, and the id is optional in both
   * directions.
   */
  implicit val basicAuthenticationFormat: RootJsonFormat[HttpBasicAuthentication] = new RootJsonFormat[HttpBasicAuthentication] {
    override def read(json: JsValue): HttpBasicAuthentication = {
      json.asJsObject.getFields("username", "password") match {
        case Seq(JsString(username), JsString(password)) => HttpBasicAuthentication(getIdFromJson(json), username, password)
        case _ => throw DeserializationException("'username', 'password' fields expected")
      }
    }

    override def write(obj: HttpBasicAuthentication): JsValue = JsObject(
      "id" -> obj.id.map(id => JsNumber(id)).getOrElse(JsNull),
      "username" -> JsString(obj.username),
      "password" -> JsString(obj.password))
  }

  /**
   * Format for the Credentials supertype. It adds a "type" discriminator on write and uses it to
   * choose the concrete reader.
   */
  implicit object CredentialsFormat extends RootJsonFormat[Credentials] {

    override def write(obj: Credentials): JsValue = {
      val jsObject = obj match {
        // Each variant is serialised with its own format passed explicitly to toJson, so this
        // object does not resolve itself recursively. The match has no default, so a Credentials
        // subtype not listed here raises a MatchError.
        case usernamePassword: SshUsernamePasswordCredentials => usernamePassword.toJson(sshUsernamePassFormat).asJsObject
        case key: SshKeyCredentials => key.toJson(sshKeyCredentialsFormat).asJsObject
        case community: SnmpV1Credentials => community.toJson(snmpV1Format).asJsObject
        case community: SnmpV2cCredentials => community.toJson(snmpV2cFormat).asJsObject
        case community: SnmpV3Credentials => community.toJson(snmpV3Format).asJsObject
        case apiKey: ApiKey => apiKey.toJson(apiKeyFormat).asJsObject
        case basicAuth: HttpBasicAuthentication => basicAuth.toJson(basicAuthenticationFormat).asJsObject
      }
      // fields is an immutable Map, so + adds "type", taken from obj.`type`, or replaces an
      // existing key of that name.
      JsObject(jsObject.fields + ("type" -> JsString(obj.`type`)))
    }

    //noinspection AccessorLikeMethodIsUnit
    override def read(json: JsValue): Credentials = {
      // Holds the object without its "type" key, so each variant reader sees only its own fields.
      val typeField = JsObject(json.asJsObject.fields - "type")

      // A missing "type" raises NoSuchElementException, and an unlisted value raises a MatchError.
      // Several variants accept both their Credentials constant and an additional snake_case
      // spelling.
      json.asJsObject.fields("type") match {
        case JsString(Credentials.SshUserPassword) | JsString("ssh_username_password")  => typeField.convertTo[SshUsernamePasswordCredentials]
        case JsString(Credentials.SshPublicKey) | JsString("ssh_private_key")  => typeField.convertTo[SshKeyCredentials]
        case JsString(Credentials.SNMPV1) => typeField.convertTo[SnmpV1Credentials]
        case JsString(Credentials.SNMPV2c) => typeField.convertTo[SnmpV2cCredentials]
        case JsString(Credentials.SNMPV3) => typeField.convertTo[SnmpV3Credentials]
        case JsString(Credentials.SimpleApiKey) | JsString("api_key") => typeField.convertTo[ApiKey]
        case JsString(Credentials.BasicAuthentication) | JsString("basic_authentication")=> typeField.convertTo[HttpBasicAuthentication]
      }
    }
  }

  /**
   * A named credential set with an optional id, its subnets and its credentials. Each credential
   * is written through CredentialsFormat, so it carries its "type".
   */
  implicit object CredentialsDataFormat extends RootJsonFormat[CredentialSet] {
    override def write(obj: CredentialSet): JsValue = JsObject(
      "id" -> obj.id.map(id => JsNumber(id)).getOrElse(JsNull),
      "name" -> JsString(obj.name),
      "subnets" -> obj.subnets.toJson,
      "credentials" -> obj.credentials.toJson)

    //noinspection AccessorLikeMethodIsUnit
    override def read(json: JsValue): CredentialSet = {
      // All four fields are required, and the id must be a number. The JsNull that write emits for
      // a missing id does not match, and neither does any other shape, so both raise a MatchError.
      // The constructor takes credentials before subnets, the reverse of the field order.
      val fields = json.asJsObject.getFields("id", "name", "subnets", "credentials")
      fields match {
        case Seq(JsNumber(id), JsString(name), JsArray(subnets), JsArray(credentials)) =>
          CredentialSet(Some(id.longValue), name, credentials.map(_.convertTo[Credentials]).toList, subnets.map(_.convertTo[SubnetWithId]).toList)
      }
    }
  }

  /**
   * A list of sets is wrapped in an object under "credentialsSets" rather than written as a bare
   * array. A body without that array raises a MatchError.
   */
  implicit object CredentialsDataListFormat extends RootJsonFormat[List[CredentialSet]] {
    override def write(obj: List[CredentialSet]): JsValue = JsObject("credentialsSets" -> JsArray(obj.map(_.toJson).toVector))

    //noinspection AccessorLikeMethodIsUnit
    override def read(json: JsValue): List[CredentialSet] = {
      val fields = json.asJsObject.getFields("credentialsSets")
      fields match {
        case Seq(JsArray(credentialSets)) =>
          credentialSets.map(_.convertTo[CredentialSet]).toList
      }
    }
  }

  /**
   * Device parameters of five value kinds share four keys: name, value, parameterGroup, and
   * parameterType as the discriminator.
   */
  implicit object DeviceParameterFormat extends RootJsonFormat[DeviceParameter[_]] {
    override def write(obj: DeviceParameter[_]): JsValue = {

      //noinspection ScalaStyle
      obj match {
        case DoubleDeviceParameter(name: String, value: Double, parameterGroup: String) => JsObject(
          "name" -> JsString(name),
          "value" -> JsNumber(value),
          "parameterGroup" -> JsString(parameterGroup),
          "parameterType" -> JsString(obj.parameterType)
        )
        case IntDeviceParameter(name: String, value: Int, parameterGroup: String) => JsObject(
          "name" -> JsString(name),
          "value" -> JsNumber(value),
          "parameterGroup" -> JsString(parameterGroup),
          "parameterType" -> JsString(obj.parameterType)
        )
        case BooleanDeviceParameter(name: String, value: Boolean, parameterGroup: String) => JsObject(
          "name" -> JsString(name),
          "value" -> JsBoolean(value),
          "parameterGroup" -> JsString(parameterGroup),
          "parameterType" -> JsString(obj.parameterType)
        )
        case StringDeviceParameter(name: String, value: String, parameterGroup: String) => JsObject(
          "name" -> JsString(name),
          "value" -> JsString(value),
          "parameterGroup" -> JsString(parameterGroup),
          "parameterType" -> JsString(obj.parameterType)
        )
        // Durations are written as whole milliseconds. For example, a 90-second duration is
        // written as 90000.
        case DurationDeviceParameter(name: String, value: org.joda.time.Duration, parameterGroup: String) => JsObject(
          "name" -> JsString(name),
          "value" -> JsNumber(value.getMillis),
          "parameterGroup" -> JsString(parameterGroup),
          "parameterType" -> JsString(obj.parameterType)
        )
      }
    }

    //noinspection AccessorLikeMethodIsUnit
    override def read(json: JsValue): DeviceParameter[_] = {
      // The discriminator is removed before validation, so only the three data fields are checked.
      val jsObject = JsObject(json.asJsObject.fields - "parameterType")
      // Returns the values in the order name, value, parameterGroup. Each branch destructures them
      // into its own pattern, so a value of the wrong JSON type for the given parameterType raises
      // a MatchError.
      val jsValues = FieldValidatingJsObject(jsObject).getFieldsWithValidation("name", "value", "parameterGroup")

      json.asJsObject.fields("parameterType") match {
        case JsString(DeviceParameterType.DOUBLE_PARAMETER) =>
          val Seq(JsString(name), JsNumber(value), JsString(parameterGroup)) = jsValues
          new DoubleDeviceParameter(name, value.toDouble, parameterGroup)
        case JsString(DeviceParameterType.INT_PARAMETER) =>
          val Seq(JsString(name), JsNumber(value), JsString(parameterGroup)) = jsValues
          // BigDecimal.toInt drops any fractional part. For example, 3.7 is read as 3.
          new IntDeviceParameter(name, value.toInt, parameterGroup)
        case JsString(DeviceParameterType.BOOLEAN_PARAMETER) =>
          val Seq(JsString(name), JsBoolean(value), JsString(parameterGroup)) = jsValues
          new BooleanDeviceParameter(name, value, parameterGroup)
        case JsString(DeviceParameterType.STRING_PARAMETER) =>
          val Seq(JsString(name), JsString(value), JsString(parameterGroup)) = jsValues
          new StringDeviceParameter(name, value, parameterGroup)
        case JsString(DeviceParameterType.DURATION_PARAMETER) =>
          val Seq(JsString(name), JsNumber(value), JsString(parameterGroup)) = jsValues
          // The inverse of the writer: 90000 becomes a 90-second duration.
          new DurationDeviceParameter(name, new org.joda.time.Duration(value.toLong), parameterGroup)
      }
    }

  }

  /**
   * A case-class format built here sees only implicit vals declared above it (see the note on the
   * trait).
   */
  implicit val deviceInfoFormat = jsonFormat5(DeviceInfo)

  implicit val deviceSourceStatusFormat = jsonFormat2(DeviceSourceStatus)

  /**
   * Tasks sent to collectors. Each is written with "type" set to the task's name, and the reader
   * matches "type" against the Task constants. A round trip only works where a task's name equals
   * the matching constant.
   */
  implicit object TaskJsonFormat extends RootJsonFormat[Task] {

    /**
     * Shared writer for tasks that carry only device info and their type.
     */
    def writeDeviceTask(deviceTask: DeviceTask, tyep: String): JsObject = {
      JsObject(
        "deviceInfo" -> deviceTask.deviceInfo.toJson,
        "type" -> JsString(tyep)
      )
    }

    /**
     * Shared writer for tasks that carry only a collector id and their type.
     */
    def writeCollectorTask(collectorTask: CollectorTask, taskType: String): JsObject = {
      JsObject(
        "collectorId" -> JsString(collectorTask.collectorId),
        "type" -> JsString(taskType)
      )
    }

    //noinspection ScalaStyle
    def write(t: Task): JsValue = t match {
      // Adding a device is the only task that also carries the autoReinterrogation flag.
      case addDeviceTask: AddDeviceTask => JsObject(
        "deviceInfo" -> addDeviceTask.deviceInfo.toJson,
        "type" -> JsString(addDeviceTask.name),
        "autoReinterrogation" -> JsBoolean(addDeviceTask.autoReinterrogation)
      )
      case retryAddDeviceTask: RetryAddDeviceTask => JsObject(
        "deviceInfo" -> retryAddDeviceTask.deviceInfo.toJson,
        "type" -> JsString(retryAddDeviceTask.name)
      )
      case removeDeviceTask: RemoveDeviceTask =>
        writeDeviceTask(removeDeviceTask, removeDeviceTask.name)
      case restartCollector: RestartCollectorTask =>
        writeCollectorTask(restartCollector, restartCollector.name)
      case updateServiceTask: UpdateSystemPropertiesTask => JsObject(
        "collectorId" -> JsString(updateServiceTask.collectorId),
        "type" -> JsString(updateServiceTask.name),
        "properties" -> updateServiceTask.properties.toJson
      )
      // Each credential set is serialised through CredentialsDataFormat and gathered into a plain
      // array, not the "credentialsSets" wrapper.
      case credentialsTask: PlaceCredentialSetsTask => JsObject(
        "collectorId" -> JsString(credentialsTask.collectorId),
        "type" -> JsString(credentialsTask.name),
        "credentials" -> JsArray(credentialsTask.credentialsData.map(_.toJson).toVector)
      )
      case updateServiceTask: UpdateCredentialSetTask => JsObject(
        "collectorId" -> JsString(updateServiceTask.collectorId),
        "type" -> JsString(updateServiceTask.name),
        "credentials" -> updateServiceTask.credentialsData.toJson
      )
      case updateServiceTask: RemoveCredentialSetTask => JsObject(
        "collectorId" -> JsString(updateServiceTask.collectorId),
        "type" -> JsString(updateServiceTask.name),
        "credentialsId" -> JsNumber(updateServiceTask.credentialsId)
      )
      case testInterrogationTask: TestInterrogationTask => JsObject(
        "ipAddress" -> JsString(testInterrogationTask.ipAddress),
        "type" -> JsString(testInterrogationTask.name),
        "requestId" -> JsString(testInterrogationTask.requestId)
      )
    }

    //noinspection AccessorLikeMethodIsUnit
    def read(value: JsValue): Task = {
      // A missing "type" raises NoSuchElementException, and an unknown one raises a MatchError.
      // Each branch destructures its required fields, so a missing or mistyped field also raises a
      // MatchError.
      value.asJsObject.fields("type") match {
        case JsString(Task.ADD_DEVICE) =>
          // autoReinterrogation must be present as a boolean. Without it getFields returns one
          // value and the pattern fails.
          val Seq(deviceInfoJsObject, JsBoolean(autoInterrogation)) = value.asJsObject.getFields("deviceInfo", "autoReinterrogation")
          new AddDeviceTask(deviceInfoJsObject.convertTo[DeviceInfo], autoInterrogation)
        case JsString(Task.RETRY_ADD_DEVICE) =>
          val Seq(deviceInfoJsObject) = value.asJsObject.getFields("deviceInfo")
          RetryAddDeviceTask(deviceInfoJsObject.convertTo[DeviceInfo])
        case JsString(Task.REMOVE_DEVICE) =>
          val Seq(deviceInfoJsObject) = value.asJsObject.getFields("deviceInfo")
          RemoveDeviceTask(deviceInfoJsObject.convertTo[DeviceInfo])
        case JsString(Task.RESTART_COLLECTOR) =>
          val Seq(JsString(collectorId)) = value.asJsObject.getFields("collectorId")
          new RestartCollectorTask(collectorId)
        case JsString(Task.PLACE_ALL_CREDENTIALS) =>
          val Seq(JsString(collectorId), JsArray(credentialSet)) = value.asJsObject.getFields("collectorId", "credentials")
          // The array's elements are converted one by one, and the resulting Vector is passed on
          // as the task's collection of sets.
          PlaceCredentialSetsTask(collectorId, credentialSet.map(_.convertTo[CredentialSet]))
        case JsString(Task.UPDATE_CREDENTIALS) =>
          val Seq(JsString(collectorId), credentialSet) = value.asJsObject.getFields("collectorId", "credentials")
          UpdateCredentialSetTask(collectorId, credentialSet.convertTo[CredentialSet])
        case JsString(Task.REMOVE_CREDENTIALS) =>
          val Seq(JsString(collectorId), JsNumber(credentialSetId)) = value.asJsObject.getFields("collectorId", "credentialsId")
          // The numeric id is converted with toLong, which drops any fractional part.
          RemoveCredentialSetTask(collectorId, credentialSetId.toLong)
        case JsString(Task.TEST_INTERROGATION) =>
          val Seq(JsString(ipAddress), JsString(requestId)) = value.asJsObject.getFields("ipAddress", "requestId")
          TestInterrogationTask(ipAddress, requestId)
        case JsString(Task.UPDATE_SYSTEM_PROPERTIES) =>
          val Seq(JsString(collectorId), config) = value.asJsObject.getFields("collectorId", "properties")
          UpdateSystemPropertiesTask(collectorId, config.convertTo[SystemProperties])
      }
    }
  }

  implicit val interrogationTaskCommandFailureFormat = jsonFormat2(InterrogationTaskCommandFailure)

  //noinspection ScalaStyle
  implicit object TaskResultJsonFormat extends RootJsonFormat[TaskResult] {
    override def write(taskResult: TaskResult): JsValue =
      taskResult match {
        case r: InterrogationTaskSuccess => JsObject(
          "type" -> JsString("InterrogationTaskSuccess"),
          "taskId" -> JsString(r.requestId))
        case r: InterrogationTaskFailure => JsObject(
          "type" -> JsString("InterrogationTaskFailure"),
          "taskId" -> JsString(r.requestId),
          "message" -> JsString(r.message),
          "result" -> r.failures.toJson)
        // Any other TaskResult fails through deserializationError, which throws a
        // DeserializationException even though this is the write path.
        case other =>
          deserializationError(s"Expected TaskResult , but got $other")
      }

    override def read(json: JsValue): TaskResult =
      json.asJsObject.fields("type") match {
        case JsString("InterrogationTaskSuccess") =>
          val Seq(JsString(taskId)) = json.asJsObject.getFields("taskId")
          new InterrogationTaskSuccess(taskId)
        case JsString("InterrogationTaskFailure") =>
          // "result" holds the list of command failures, converted with the jsonFormat2 format
          // declared above.
          val Seq(JsString(taskId), JsString(message), failures) = json.asJsObject.getFields("taskId", "message", "result")
          new InterrogationTaskFailure(taskId, message, failures.convertTo[Seq[InterrogationTaskCommandFailure]])
        case other =>
          deserializationError(s"Expected TaskResult as JsObject, but got $other")
      }
  }


  /*
   * metrics json protocols
   */
  implicit object TagsMapFormat extends RootJsonFormat[TagsMap] {
    override def write(obj: TagsMap): JsValue = obj.toMap.toJson
    override def read(json: JsValue): TagsMap = TagsMap(json.convertTo[Map[String,String]])
  }

  implicit object MetricFormat extends RootJsonFormat[Metric] {
    /**
     * Metrics are told apart by "type". Both kinds write tags, value and timestamp, and the match
     * has no default case.
     */
    override def write(metric: Metric): JsValue = metric match {
      case dm: DoubleMetric => JsObject(
        "type" -> JsString("DoubleMetric"),
        "tags" -> dm.tags.toJson,
        "value" -> JsNumber(dm.value),
        "timestamp" -> JsNumber(dm.timeStamp)
      )

      // A complex metric's value is already a JsValue and is embedded as it is.
      case cm: ComplexMetric => JsObject(
        "type" -> JsString("ComplexMetric"),
        "tags" -> cm.tags.toJson,
        "value" -> cm.value,
        "timestamp" -> JsNumber(cm.timeStamp)
      )
    }

    /**
     * A missing "type" raises NoSuchElementException and an unknown one raises a MatchError. The
     * three fields are validated and then destructured, and the timestamp is truncated to a Long.
     */
    override def read(json: JsValue): Metric = {
      json.asJsObject.fields("type") match {
        case JsString("DoubleMetric") =>
          val Seq(tags, JsNumber(value), JsNumber(timeStamp)) = FieldValidatingJsObject(json.asJsObject).getFieldsWithValidation("tags", "value", "timestamp")
          DoubleMetric(tags.convertTo[Map[String, String]], value.toDouble, timeStamp.toLong)
        case JsString("ComplexMetric") =>
          val Seq(tags, value, JsNumber(timeStamp)) = FieldValidatingJsObject(json.asJsObject).getFieldsWithValidation("tags", "value", "timestamp")
          ComplexMetric(tags.convertTo[Map[String, String]], value, timeStamp.toLong)
      }
    }

  }

  implicit val metricMessageFormat = jsonFormat2(MetricMessage)

  /**
   * Writes report-card results under a "state" key.
   */
  implicit object ReportCardResultFormat extends RootJsonFormat[InterrogationReportCardResult] {
    /**
     * The key constants double as values: "success" and "failure" are written as the value of
     * "state".
     */
    private val STATE_KEY = "state"
    private val COMMAND_NAME_KEY = "commandName"
    private val TAGS_KEY = "tags"
    private val FAILURE_KEY = "failure"
    private val FAILURE_TYPE_KEY = "failureType"
    private val SUCCESS_KEY = "success"
    private val CREDENTIALS_ID_KEY = "credentialsId"

    override def read(json: JsValue): InterrogationReportCardResult = {
      val state = json.asJsObject.fields(STATE_KEY)

      state match {
        case JsString(SUCCESS_KEY) =>
          // Both success variants share the state "success", so the reader tells them apart by
          // which key is present. "tags" takes precedence over "credentialsId". If neither key is
          // present, credentials.get throws NoSuchElementException.
          val tags = json.asJsObject.getFields(TAGS_KEY) match {
            case Seq(value) => Some(InterrogationReportCard.InterrogationReportCardSuccess(value.convertTo[Map[String, String]]))
            case _ => None
          }

          val credentials = json.asJsObject.getFields(CREDENTIALS_ID_KEY) match {
            case Seq(JsNumber(credentialsId)) => Some(InterrogationReportCard.InterrogationReportCardCredentials(credentialsId.longValue()))
            case _ => None
          }

          tags.getOrElse(credentials.get)
        case JsString(FAILURE_KEY) =>
          // The failure message travels under the "failureType" key.
          val Seq(JsString(commandName), JsString(message)) = json.asJsObject.getFields(COMMAND_NAME_KEY, FAILURE_TYPE_KEY)
          InterrogationReportCard.InterrogationReportCardFailure(commandName, message)
      }
    }

    override def write(obj: InterrogationReportCardResult): JsValue = {
      obj match {
        case success: InterrogationReportCardSuccess => JsObject(
          STATE_KEY -> JsString(SUCCESS_KEY),
          TAGS_KEY -> success.tags.toJson
        )

        case failure: InterrogationReportCardFailure => JsObject(
          STATE_KEY -> JsString(FAILURE_KEY),
          COMMAND_NAME_KEY -> JsString(failure.commandName),
          FAILURE_TYPE_KEY -> JsString(failure.message)
        )

        case credentials: InterrogationReportCardCredentials => JsObject(
          STATE_KEY -> JsString(SUCCESS_KEY),
          CREDENTIALS_ID_KEY -> JsNumber(credentials.credentialsId)
        )
      }
    }
  }

  implicit val deviceNotificationFormat = jsonFormat2(DeviceNotifications.DeviceNotificationValue)

  /**
   * The companion object InterrogationReportCard also defines nested types, so apply is passed
   * explicitly as the six-argument function.
   */
  implicit val reportCardFormat = jsonFormat6(InterrogationReportCard.apply)

  implicit val highResourceUtilizationFormat = jsonFormat3(HighResourceUtilization)

  implicit val resourceMetricCollectionFailureFormat = jsonFormat2(ResourceMetricCollectionFailure)

  implicit val remoteIssueNotificationFormat = jsonFormat4(RemoteIssueNotification)

  /**
   * Suspends or resumes monitoring of a device. "type" selects the variant, and only a suspension
   * carries the lists of over-utilised resources and failed metric collections.
   */
  implicit object ChangeMonitoringStatusFormat extends RootJsonFormat[ChangeMonitoringStatus] {
    val DEVICE_ID = "device-id"
    val TYPE = "type"
    val SUSPEND = "SuspendMonitoring"
    val RESUME = "ResumeMonitoring"
    val OVERUTILIZATION = "overutilization"
    val FAILURES = "failures"

    override def read(json: JsValue): ChangeMonitoringStatus = {
      // device-id is requested first. If it is missing, getFields returns a single value, no case
      // matches, and a MatchError is raised.
      json.asJsObject.getFields(DEVICE_ID, TYPE) match {
        case Seq(JsString(deviceId), JsString(SUSPEND)) =>
          // Both arrays are required for a suspension. They are converted to sets, so duplicate
          // entries collapse into one.
          json.asJsObject.getFields(OVERUTILIZATION, FAILURES) match {
            case Seq(JsArray(overutilization), JsArray(failures)) => DeviceInMonitoringSuspended(deviceId,
              overutilization.map(_.convertTo[HighResourceUtilization]).toSet,
              failures.map(_.convertTo[ResourceMetricCollectionFailure]).toSet)
          }
        case Seq(JsString(deviceId), JsString(RESUME)) =>
          DeviceMonitoringResumed(deviceId)
      }
    }

    override def write(obj: ChangeMonitoringStatus): JsValue = {
      obj match {
        case suspended: DeviceInMonitoringSuspended =>
          // The sets are written as arrays in the sets' iteration order, which the reader does not
          // depend on.
          JsObject(
            DEVICE_ID -> suspended.deviceId.toJson,
            TYPE -> JsString(SUSPEND),
            OVERUTILIZATION -> JsArray(suspended.overutilization.toVector.map(o => o.toJson)),
            FAILURES -> JsArray(suspended.failures.toVector.map(f => f.toJson)))
        case resumed: DeviceMonitoringResumed =>
          JsObject(DEVICE_ID -> resumed.deviceId.toJson,
            TYPE -> JsString(RESUME))
      }
    }
  }

  /**
   * A missing key or a JSON null gives None, and a string gives Some. Any other JSON type raises a
   * MatchError.
   */
  private def getOptionStringFromJson(json: JsValue, key: String): Option[String] =
    json.asJsObject.getFields(key) match {
      case Seq() => None
      case Seq(JsNull) => None
      case Seq(JsString(value)) => Some(value)
    }

  /**
   * A missing or null "id" gives None, and a number is truncated to a Long. Any other JSON type
   * raises a MatchError.
   */
  private def getIdFromJson(json: JsValue): Option[Long] =
    json.asJsObject.getFields("id") match {
      case Seq() => None
      case Seq(JsNull) => None
      case Seq(JsNumber(id)) => Some(id.toLong)
    }
}

/**
 * A ready instance, so the formats can be brought into scope with an import instead of mixing in
 * the trait.
 */
object ApiJsonProtocols extends ApiJsonProtocols
