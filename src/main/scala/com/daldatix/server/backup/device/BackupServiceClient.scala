package com.daldatix.server.backup.device

import akka.actor.ActorSystem
import akka.http.scaladsl.client.RequestBuilding._
import akka.http.scaladsl.model.{HttpResponse}
import com.daldatix.apidata.ApiJsonProtocols
import com.daldatix.apidata.backup.dto.services.{BackupConfigurationDTO, BackupServiceJsonProtocol}
import com.daldatix.apidata.collector.clients.CredentialSet
import com.daldatix.apidata.service.SystemProperties
import com.daldatix.utils.common.boot.config.TypesafeConfiguration
import com.daldatix.utils.common.http.client.HttpClient
import com.daldatix.utils.common.services.ServicesConfiguration

import scala.concurrent.Future

/** Client for Backup microservice REST API */
class BackupServiceClient(client: HttpClient)
  extends ApiJsonProtocols with BackupServiceJsonProtocol {

  import client.ec

  /** Notification API to report creation of configurations */
  def configurationsCreated(configurations: Set[BackupConfigurationDTO]): Future[HttpResponse] = {
    // The response is returned unchecked, so callers must inspect its status themselves.
    client.queueRequest(Post(buildBackupServiceUri("notification/configuration"), configurations))
  }

  /** Notification API to report change of configuration */
  def configurationsUpdated(configuration: BackupConfigurationDTO): Future[HttpResponse] = {
    client.queueRequest(Patch(buildBackupServiceUri("notification/configuration"), configuration))
  }

  /** Notification API to report removal of configurations */
  def configurationsDeleted(configurationsIds: Set[Long]): Future[HttpResponse] = {
    // The ids travel in the DELETE request body, not in the path.
    client.queueRequest(Delete(buildBackupServiceUri("notification/configuration"), configurationsIds))
  }

  /** Notification API to report addition and edit of credentials sets */
  def credentialSetsModified(credentials: Set[CredentialSet]): Future[HttpResponse] = {
    // Supplying the marshaller by hand means the whole implicit list must be given, so ec is
    // passed too; the set is written with CredentialsDataFormat.
    client.queueRequest(Post(buildBackupServiceUri("notification/credential-set"), credentials)(
      sprayJsonMarshaller(immSetFormat(CredentialsDataFormat)), ec))
  }

  /** Notification API to report deletion of credential sets */
  def credentialSetsDeleted(credentialsIds: Set[Long]): Future[HttpResponse] = {
    client.queueRequest(Delete(buildBackupServiceUri("notification/credential-set"), credentialsIds))
  }

  /** Notification API to report new system properties values */
  def updateSystemProperties(systemProperties: SystemProperties): Future[HttpResponse] = {
    client.queueRequest(Post(buildBackupServiceUri("notification/sys-properties"), systemProperties))
  }

  /**
   * Joins with one slash, giving "<baseUri>/notification/configuration"; a baseUri ending in "/"
   * would yield a double slash.
   */
  private def buildBackupServiceUri(suffix: String): String = s"${client.baseUri}/$suffix"

}

object BackupServiceClient {
  /** Construct a BackupServiceClient with the given config and actor system */
  def apply(config: TypesafeConfiguration, system: ActorSystem): BackupServiceClient =
    // Settings come from two sources: the "backup" services entry and the "backup-service"
    // section.
    new BackupServiceClient(HttpClient(ServicesConfiguration.getConfig("backup"), config.getConfig("backup-service"))(system))
}
