/*
 * Exposes a REST interface under the path prefix credential_sets for reading and changing
 * credential sets, the credentials and subnets inside each set, and the last credentials used by a
 * device. Akka HTTP directives match each request on path and method, and the handler looks up the
 * set or item through CredentialsService. It then replies with the found value or with a 404 built
 * by ErrorHandlingMessage.sendError. Writes on nested items first confirm that the set, and where
 * relevant the item, exists, then pass the change to the service and return what it returns. Every
 * handler is wrapped in a named metrics timer in which ids appear as ":Segment", so one timer
 * covers all ids.
 */
package com.daldatix.server.api.endpoints.credentials

import akka.http.scaladsl.model.StatusCodes
import akka.http.scaladsl.server.{Directives, Route}
import com.daldatix.apidata.collector.clients.{CredentialSet, Credentials, SubnetWithId}
import com.daldatix.apidata.crednetials.UpdateCredentialsRequest
import com.daldatix.server.credentials.CredentialsService
import com.daldatix.utils.common.instrument.AkkaHttpInstrumentation
import com.daldatix.utils.common.instrument.measures.MetricMeasurer
import com.daldatix.utils.common.rest.{ErrorHandlingMessage, RestApi}
import com.typesafe.scalalogging.StrictLogging

import scala.concurrent.ExecutionContext

/**
 * Holds no mutable state of its own; all data is read and changed through credentialsService.
 */
class CredentialsApiV1(credentialsService: CredentialsService,override val metricMeasurer: MetricMeasurer) extends RestApi with Directives with StrictLogging with CredentialsJsonProtocol with AkkaHttpInstrumentation {

  /**
   * Replies with whatever findAllCredentialSets returns, using the default status of that value's
   * marshaller.
   */
  private def getAllCredentialSets(): Route = {
    complete {
      credentialsService.findAllCredentialSets()

    }
  }

  /**
   * Used by GET on a single set: 200 with the set, or 404 naming the id when the service finds
   * none.
   */
  private def getCredentialSet(id:Int): Route = {
    credentialsService.findCredentialSet(id) match {
      case Some(cset) => complete(StatusCodes.OK -> cset)
      case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound,s"No such credential set id $id")

    }


  }

  /**
   * Replies 201 Created with the value addCredentialSet returns, not with the request body.
   */
  private def addNewCredentialSet(credentialSet:CredentialSet): Route = {
    complete {
      StatusCodes.Created -> credentialsService.addCredentialSet(credentialSet)
    }

  }

  /**
   * Only the name can change. Example: set 3 is named "lab". A PATCH with name "lab" returns 304
   * with the set and makes no service write, name "prod" calls updateCredentialSetName(3, "prod")
   * and returns its result, and an unknown id gives 404.
   */
  private def patchCredentialSet(credentialSetId:Int,patchCredentialSet:PatchCredentialSet): Route = {
    credentialsService.findCredentialSet(credentialSetId) match {
      case Some(cset) if (cset.name != patchCredentialSet.name) => complete {
        credentialsService.updateCredentialSetName(credentialSetId,patchCredentialSet.name)
      }
      case Some(cset) => complete(StatusCodes.NotModified -> cset)
      case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound,s"No such credential set id $credentialSetId")

    }

  }

  /**
   * Returns None when either the set or the credential is missing, so callers cannot tell the two
   * apart. A credential with an empty id never matches, because contains is false on an empty id.
   */
  private def getCredentialById(credentialSetId:Int,credentialId:Int): Option[Credentials] ={
    credentialsService.findCredentialSet(credentialSetId) match {
      case Some(cred) => cred.credentials.find(x => x.id.contains(credentialId))
      case None => None
    }
  }

  // Each handler starts a timer named after its route and stops it once the route is built.
  override def routes(implicit ec: ExecutionContext) = {
    // Base of every timer name, for example "credential_sets.get" for listing all sets.
    val PREFIX = "credential_sets"
    // Branch order matters. "/credential_sets" and "/credential_sets/" come first, then
    // path(IntNumber), which matches only an id with nothing after it. Next comes
    // pathPrefix(IntNumber) for deeper paths such as "/credential_sets/7/credentials", and finally
    // "device", which IntNumber never matches.
    pathPrefix(PREFIX) {
      pathEndOrSingleSlash {
        get {
          val t = findTimer(s"$PREFIX.get").time()
          val res = getAllCredentialSets()
          t.stop()
          res
        } ~
          post {
            // The timer starts before the body is decoded, but its stop sits inside the entity
            // block, so it runs only once a CredentialSet has been unmarshalled.
            val t = findTimer(s"$PREFIX.post").time()
            entity(as[CredentialSet]) { credentialSet =>
              val res = addNewCredentialSet(credentialSet)
              t.stop()
              res
            }
          }
      } ~
        path(IntNumber) { credentialSetId =>
          get {
            // GET /credential_sets/7 records under "credential_sets.:Segment.get", the same name
            // as for any other id.
            val time = findTimer(s"$PREFIX.:Segment.get").time()
            val res = getCredentialSet(credentialSetId)
            time.stop()
            res
          } ~
          patch {
            val time = findTimer(s"$PREFIX.:Segment.patch").time()
            entity(as[PatchCredentialSet]) { patchCset =>
              val res = patchCredentialSet(credentialSetId, patchCset)
              time.stop()
              res
            }
          } ~
            delete {
              val t = findTimer(s"$PREFIX.:Segment.delete").time()
              // The Option returned by removeCredentialSet decides the reply: the removed set with
              // the default status, or 404.
              val res = credentialsService.removeCredentialSet(credentialSetId) match {
                case Some(cset) => complete(cset)
                case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such credential set id $credentialSetId")
              }
              t.stop()
              res
            }
        } ~
        pathPrefix(IntNumber) { credentialSetId =>
          pathPrefix("credentials") {
            pathEnd {
              get {
                val t = findTimer(s"$PREFIX.:Segment.credentials.get").time()
                // Replies with only the credentials of the set, not the whole set.
                val res = credentialsService.findCredentialSet(credentialSetId) match {
                  case Some(cset) => complete(StatusCodes.OK -> cset.credentials)
                  case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such credential set id $credentialSetId")

                }
                t.stop()
                res
              } ~
                post {
                  val t = findTimer(s"$PREFIX.:Segment.credentials.post").time()
                  entity(as[Credentials]) { credential =>
                    // The set is checked first so a missing set yields 404 without calling
                    // addCredentialsToSet; the found set itself is not used.
                    val res = credentialsService.findCredentialSet(credentialSetId) match {
                      case Some(cset) => complete {
                        credentialsService.addCredentialsToSet(credentialSetId, credential)
                      }
                      case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such credential set id $credentialSetId")

                    }
                    t.stop()
                    res
                  }
                }
            } ~
              path(IntNumber) { credentialId =>
                get {
                  val t = findTimer(s"$PREFIX.:Segment.credentials.:Segment.get").time()
                  val maybeCredentials = credentialsService.findCredentialSet(credentialSetId).map(x => x.credentials)
                  val res = maybeCredentials match {
                    // Two nested lookups give two distinct 404 messages. A missing set names the
                    // set, while a missing credential in an existing set names both, e.g. "No such
                    // credential id in set 7: 12".
                    case Some(creds) => creds.find(x => x.id.contains(credentialId)) match {
                      case Some(value) => complete(StatusCodes.OK, value)
                      case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such credential id in set $credentialSetId: $credentialId")
                    }

                    case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such credential set id $credentialSetId")

                  }
                  t.stop()
                  res
                } ~
                  patch {
                    val t = findTimer(s"$PREFIX.:Segment.credentials.:Segment.update").time()
                    entity(as[UpdateCredentialsRequest]) { patchCredentialsDTO =>
                      // The current credential is passed to the service together with the request,
                      // so the service sees both the old value and the requested change. A missing
                      // set and a missing credential give the same 404 message.
                      val res = getCredentialById(credentialSetId, credentialId) match {
                        case Some(cred) => complete {
                          credentialsService.updateCredentialsFromSet(credentialSetId, cred, patchCredentialsDTO)
                        }
                        case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such credential id in set $credentialSetId: $credentialId")
                      }
                      t.stop()
                      res
                    }
                  } ~
                  delete {
                    val t = findTimer(s"$PREFIX.:Segment.credentials.:Segment.delete").time()
                    // The lookup only confirms existence; removal itself goes by credentialId, and
                    // the found value is not used.
                    val res = getCredentialById(credentialSetId, credentialId) match {
                      case Some(cred) => complete {
                        credentialsService.removeCredentialsFromSet(credentialSetId, credentialId)
                      }
                      case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such credential id in set $credentialSetId: $credentialId")
                    }
                    t.stop()
                    res
                  }
              }
          } ~
            pathPrefix("subnets") {
              pathEnd {
                get {
                  val t = findTimer(s"$PREFIX.:Segment.subnets.get").time()
                  // Same pattern as the credentials listing: replies with only the subnets of the
                  // set, or 404.
                  val res = credentialsService.findCredentialSet(credentialSetId) match {
                    case Some(cset) => complete(StatusCodes.OK -> cset.subnets)
                    case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such credential set id $credentialSetId")

                  }
                  t.stop()
                  res
                } ~
                  post {
                    val t = findTimer(s"$PREFIX.:Segment.subnets.post").time()
                    // Only the subnet field of the posted SubnetWithId reaches addSubnetToSet, so
                    // any id in the body is ignored here.
                    entity(as[SubnetWithId]) { subnet =>
                      val res = credentialsService.findCredentialSet(credentialSetId) match {
                        case Some(cset) => complete {
                          credentialsService.addSubnetToSet(credentialSetId, subnet.subnet)
                        }
                        case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such subnet set id $credentialSetId")

                      }
                      t.stop()
                      res
                    }
                  }
              } ~
                path(IntNumber) { subnetId =>
                  get {
                    val t = findTimer(s"$PREFIX.:Segment.subnets.:Segment.get").time()
                    // flatMap merges a missing set and a missing subnet into one None, so both
                    // cases give the same 404 naming the subnet id.
                    val res = credentialsService.findCredentialSet(credentialSetId).flatMap(cset => cset.subnets.find(x => x.id.contains(subnetId))) match {
                      case Some(subnet) => complete(subnet)
                      case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such subnet set id $subnetId")

                    }
                    t.stop()
                    res
                  } ~
                    patch {
                      val t = findTimer(s"$PREFIX.:Segment.subnets.:Segment.patch").time()
                      // The matched subnet is the current value and subnetDTO.subnet is the
                      // replacement; as with POST, the body's id is not used.
                      entity(as[SubnetWithId]) { subnetDTO =>
                        val res = credentialsService.findCredentialSet(credentialSetId).flatMap(cset => cset.subnets.find(x => x.id.contains(subnetId))) match {
                          case Some(subnet) => complete {
                            credentialsService.updateSubnetFromSet(credentialSetId, subnet, subnetDTO.subnet)
                          }
                          case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such subnet set id $subnetId")

                        }
                        t.stop()
                        res
                      }
                    } ~
                    delete {
                      val t = findTimer(s"$PREFIX.:Segment.subnets.:Segment.delete").time()
                      // Existence is checked through the same merged lookup, then removal goes by
                      // subnetId and the matched subnet is not used.
                      val res = credentialsService.findCredentialSet(credentialSetId).flatMap(cset => cset.subnets.find(x => x.id.contains(subnetId))) match {
                        case Some(subnet) => complete {
                          credentialsService.removeSubnetFromSet(credentialSetId, subnetId)
                        }
                        case None => ErrorHandlingMessage.sendError(StatusCodes.NotFound, s"No such subnet id in set $credentialSetId: $subnetId")

                      }
                      t.stop()
                      res
                    }
                }
            }
        } ~
        pathPrefix("device") {
          // Segment matches any single path segment as a string, so device ids need not be
          // numeric.
          pathPrefix(Segment) { deviceId =>
            pathEndOrSingleSlash {
              get {
                val t = findTimer(s"$PREFIX.device.:Segment.get").time()
                // The timer stops before complete is called, so it covers only the service call.
                // The result is completed with its default marshalling, with no 404 branch.
                val credentials = credentialsService.findDeviceLastUsedCredentials(deviceId)
                t.stop()
                complete(credentials)
              }
            }
          }
        }
    }
  }

}

/**
 * Request body for PATCH on a single set. Its one field is the new name, compared with the set's
 * current name to choose between an update and a 304.
 */
case class PatchCredentialSet(name: String)
