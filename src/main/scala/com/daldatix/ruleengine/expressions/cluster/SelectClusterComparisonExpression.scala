/*
 * Builds, for the device named in the current scope, one scope per other monitored device in the
 * same cluster, each pairing this device's snapshot with that peer's snapshot and the peer's id,
 * name and ip under invisible keys. evalWithScope chains the this-device lookup and the cluster
 * lookup through right-projected Eithers, so the first ClusterComparisonFailure stops the chain
 * and is rethrown as an EvaluationException. Cluster membership comes from the tags store and is
 * narrowed to the device uids that devicesDao reports as monitorable. Every snapshot lookup reuses
 * the single selectSnapshots instance by setting its scope just before each eval. The companion
 * builds instances and gives expressions that read the invisible keys back.
 */
package com.daldatix.ruleengine.expressions.cluster

import com.daldatix.apidata.time.TimeSpan
import com.daldatix.ruleengine.Scope._
import com.daldatix.ruleengine.expressions.NoArgsExpression
import com.daldatix.ruleengine.expressions.conditions.Condition
import com.daldatix.ruleengine.expressions.core.StatusTreeExpression
import com.daldatix.ruleengine.expressions.data.{SelectSnapshotsExpression, SnapshotExpression}
import com.daldatix.ruleengine.expressions.scope.{ScopableExpression, ScopeValueExpression}
import com.daldatix.ruleengine.expressions.{EvaluationException, Expression}
import com.daldatix.ruleengine.{InvisibleScopeKey, Scope}
import com.daldatix.server.common.data._
import com.daldatix.server.common.data.conditions.{Equals, TagsStoreCondition}
import com.daldatix.utils.common.EitherHelper
import com.typesafe.scalalogging.Logger

import scala.language.reflectiveCalls

/**
 * The tag-name parameters serve both as keys read from the evaluated scope and as tag names in
 * tags store queries and conditions.
 */
case class SelectClusterComparisonExpression(metaDao: TagsStoreDao, devicesDao: DevicesDao, deviceIdTag: String, deviceNameTag: String, deviceIpTag: String, clusterIdTag: String,
                                             selectSnapshots: SelectSnapshotsExpression[_])
                                            (implicit logger: Logger)
  extends ScopableExpression[Set[Scope]] with NoArgsExpression[Set[Scope]] {

  /**
   * Both lookups run even when this device has no snapshot. Example: this snapshot exists and two
   * peers have snapshots, so the result is two scopes, each holding the this-value key plus one
   * peer's four keys.
   */
  override protected def evalWithScope(time: Long, scope: Scope): Set[Scope] = {
    val failureOrScopes = for {
      optionalThisScope <- selectThisDeviceScope(time, scope).right
      clusterScopes <- selectClusterDevicesScopes(time, scope).right
    } yield {
      optionalThisScope match {
        case Some(thisScope) => {
          // Returning Set of one scope per cluster device
          clusterScopes.map(_ ++ thisScope)
        }
        case None => {
          // No snapshot for this device, so there is nothing to compare
          Set[Scope]()
        }
      }
    }
    // Failures from any step are rethrown here, so callers see exceptions, not Eithers.
    failureOrScopes match {
      case Right(scopes) => scopes
      case Left(failure) => throw new EvaluationException("Failed to select cluster devices", failure)
    }
  }

  /**
   * Wraps this expression with the given issue condition and secondary info, passing the invisible
   * peer-device-id key as the only key in that set.
   */
  def asStatusTreeExpression(isIssue: Condition, headline: Expression[String], description: Expression[String], title: String): StatusTreeExpression = {
    StatusTreeExpression(this, isIssue)(logger).withSecondaryInfo(headline, description, title,
      Set(InvisibleScopeKey(SelectClusterComparisonExpression.CLUSTER_COMPARISON_DEVICE_ID)))
  }

  /**
   * Uses the incoming scope unchanged, so the snapshot found is the one for the scope's own
   * device, stored under the this-value key.
   */
  private def selectThisDeviceScope(time: Long, scope: Scope): Either[ClusterComparisonFailure, Option[Scope]] = {
    for {
      optionalSnapshot <- selectSingleSnapshot(time, scope).right
    } yield optionalSnapshot.map { snapshot =>
      Scope.invisible(SelectClusterComparisonExpression.CLUSTER_COMPARISON_THIS_VALUE -> snapshot)
    }
  }

  /**
   * Order matters: the device id must parse before the cluster can be looked up, and the cluster
   * id is needed before peers can be listed.
   */
  private def selectClusterDevicesScopes(time: Long, scope: Scope): Either[ClusterComparisonFailure, Set[Scope]] = {
    for {
      deviceId <- parseDeviceId(scope).right
      optionalClusterId <- selectClusterId(deviceId).right
      scopes <- selectClusterDevicesScopes(time, scope, deviceId, optionalClusterId).right
    } yield scopes
  }

  private def selectClusterDevicesScopes(time: Long, scope: Scope, deviceId: String, optionalClusterId: Option[String]): Either[ClusterComparisonFailure, Set[Scope]] = {
    optionalClusterId match {
      case Some(clusterId) => {
        for {
          clusterDeviceDescriptions <- selectClusterDeviceDescriptions(clusterId, deviceId).right
          // The per-peer results are combined, then flattened, so peers whose snapshot lookup
          // returned None are dropped rather than failing the whole set.
          optionalClusterScopes <- EitherHelper.reduce(clusterDeviceDescriptions.map(selectClusterDeviceScope(time, scope, _))).right
        } yield optionalClusterScopes.flatten
      }
      case None => {
        // Returning empty set (dropping the scope)
        Right(Set[Scope]())
      }
    }
  }

  /**
   * The device id must be a visible value of type String; an invisible value, a missing tag or
   * another type all give a failure.
   */
  private def parseDeviceId(scope: Scope): Either[ClusterComparisonFailure, String] = {
    scope.getVisible(deviceIdTag) match {
      case Some(deviceId) => {
        deviceId match {
          case actual: String => Right(actual)
          case _ => Left(ClusterComparisonFailure(s"Tag '$deviceIdTag' isn't String in scope: $scope"))
        }
      }
      case None => Left(ClusterComparisonFailure(s"Can't find tag '$deviceIdTag' in scope: $scope"))
    }
  }

  /**
   * Exactly one tags row yields the cluster id; no rows means the device belongs to no cluster and
   * its scope is dropped; several rows is a failure.
   */
  private def selectClusterId(deviceId: String): Either[ClusterComparisonFailure, Option[String]] = {
    metaDao.selectTags(Set(clusterIdTag), Equals(deviceIdTag, deviceId), Set()) match {
      case Right(resultSet) if (resultSet.size == 1) => {
        resultSet.head.get(clusterIdTag) match {
          case Some(clusterId) => Right(Some(clusterId))
          case None => Left(ClusterComparisonFailure(s"Unexpected behaviour; no '$clusterIdTag' in tags result set"))
        }
      }
      case Right(resultSet) if (resultSet.isEmpty) => Right(None)
      case Right(resultSet) if (resultSet.size > 1) => Left(ClusterComparisonFailure(s"More than one cluster found for device: $deviceId"))
      case Left(failure) => Left(ClusterComparisonFailure(s"Failed to select cluster for device: $deviceId", Some(failure)))
    }
  }

  private def selectClusterDeviceDescriptions(clusterId: String, deviceId: String): Either[ClusterComparisonFailure, Set[DeviceDescription]] = {
    // Only peers whose id appears in this monitorable set survive the filter below.
    val monitoredDevices = devicesDao.getMonitorableDeviceUids
    // Same cluster but not this device, so a device is never compared with itself.
    val condition = Equals(clusterIdTag, clusterId) &* Equals(deviceIdTag, deviceId).unary_!
    metaDao.selectTags(Set(deviceIdTag, deviceNameTag, deviceIpTag), condition, Set()) match {
      case Right(resultSet) => {
        Right(resultSet
          .filter(rawDescription => {
            monitoredDevices.contains(rawDescription(deviceIdTag))
          })
          .map {
            rawDescription => {
              DeviceDescription(rawDescription(deviceIdTag),
                rawDescription(deviceNameTag),
                rawDescription(deviceIpTag))
            }
          })
      }
      case Left(failure) => Left(ClusterComparisonFailure(s"Failed to select devices of cluster: $clusterId", Some(failure)))
    }
  }

  private def selectClusterDeviceScope(time: Long, scope: Scope, description: DeviceDescription): Either[ClusterComparisonFailure, Option[Scope]] = {
    for {
      // Adds the peer's id under deviceIdTag to the incoming scope, so the same snapshot query is
      // steered to the peer.
      optionalSnapshot <- selectSingleSnapshot(time, scope ++ Scope(deviceIdTag -> description.id)).right
    } yield optionalSnapshot.map { snapshot =>
      Scope.invisible(
        SelectClusterComparisonExpression.CLUSTER_COMPARISON_DEVICE_ID -> description.id,
        SelectClusterComparisonExpression.CLUSTER_COMPARISON_DEVICE_NAME -> description.name,
        SelectClusterComparisonExpression.CLUSTER_COMPARISON_DEVICE_IP -> description.ip,
        SelectClusterComparisonExpression.CLUSTER_COMPARISON_CLUSTER_VALUE -> snapshot
      )
    }
  }

  private def selectSingleSnapshot(time: Long, scope: Scope): Either[ClusterComparisonFailure, Option[Snapshot[_]]] = {
    // The scope is shared mutable state on selectSnapshots, so it must be set right before each
    // eval; this method is called once for this device and once per peer.
    selectSnapshots.setScope(scope)
    val scopes = selectSnapshots.eval(time)
    // Example: Set(Scope(k -> snap)) gives Right(Some(snap)); an empty set or an empty scope gives
    // Right(None); two scopes, or one scope with two values, is a failure.
    val result: Either[ClusterComparisonFailure, Option[Snapshot[_]]] = if (scopes.size > 1 || (scopes.nonEmpty && scopes.head.size > 1)) {
      Left(ClusterComparisonFailure(s"More than one snapshot selected with scope: $scope, scopes: $scopes"))
    }
    else if (scopes.isEmpty || scopes.head.isEmpty) {
      Right(None)
    }
    else {
      scopes.head.values.head match {
        case snapshot: Snapshot[_] => Right(Some(snapshot))
        case unexpected => Left(ClusterComparisonFailure(s"Selected snapshot isn't a snapshot, but: '$unexpected'. scope: $scope, scopes: $scopes"))
      }
    }
    // Appends the snapshot names and query condition to any failure message.
    result.left.map(failure => failure.copy(message = s"${failure.message}. Snapshot names: ${selectSnapshots.snapshotsNames}. Query condition: ${selectSnapshots.condition}"))
  }

}

/**
 * The keys stay private; rules reach the values only through the expression factories below.
 */
object SelectClusterComparisonExpression {
  private val CLUSTER_COMPARISON_DEVICE_ID = "cluster-compare-device-id"
  private val CLUSTER_COMPARISON_DEVICE_NAME = "cluster-compare-device-name"
  private val CLUSTER_COMPARISON_DEVICE_IP = "cluster-compare-device-ip"
  private val CLUSTER_COMPARISON_THIS_VALUE = "cluster-compare-this-val"
  private val CLUSTER_COMPARISON_CLUSTER_VALUE = "cluster-compare-cluster-val"

  /**
   * Returns an anonymous object with single() and multi(); calling them on its structural type
   * needs the reflectiveCalls import.
   */
  def apply(metaDao: TagsStoreDao, devicesDao: DevicesDao, deviceIdTag: String, deviceNameTag: String, deviceIpTag: String, clusterIdTag: String,
            snapshotsDao: SnapshotsDao, snapshotName: String, historyLength: Expression[TimeSpan] = SelectSnapshotsExpression.defaultHistoryLength,
            condition: TagsStoreCondition = conditions.True)(implicit logger: Logger) = {
    // Declared with def, so single() and multi() each receive their own SelectSnapshotsExpression
    // and do not share scope state.
    def snapshotExpressionBuilder = SelectSnapshotsExpression(snapshotsDao, Set(snapshotName), condition, historyLength)

    new {
      // Select snapshots of the devices of this scope cluster. It's assumed that the snapshot has one value per device
      def single() = new SelectClusterComparisonExpression(metaDao, devicesDao, deviceIdTag, deviceNameTag, deviceIpTag, clusterIdTag, snapshotExpressionBuilder.single())

      // Select snapshots of the devices of this scope cluster. It's assumed that the snapshot has multiple values per device
      def multi() = new SelectClusterComparisonExpression(metaDao, devicesDao, deviceIdTag, deviceNameTag, deviceIpTag, clusterIdTag, snapshotExpressionBuilder.multi())
    }
  }

  // A snapshot expression representing this singleton value being inspected.
  def thisSnapshotExpression() = new SnapshotExpression(CLUSTER_COMPARISON_THIS_VALUE)

  // A snapshot expression representing cluster value to be compared with the singleton value being inspected.
  def clusterSnapshotExpression() = new SnapshotExpression(CLUSTER_COMPARISON_CLUSTER_VALUE)

  // Defines the current device (of the cluster) under inspection
  def clusterDeviceIdExpression(): Expression[String] = ScopeValueExpression(CLUSTER_COMPARISON_DEVICE_ID).invisible().asString()

  /**
   * Reads the peer device name that selectClusterDeviceScope stored in each cluster scope.
   */
  def clusterDeviceNameExpression(): Expression[String] = ScopeValueExpression(CLUSTER_COMPARISON_DEVICE_NAME).invisible().asString()

  /**
   * Reads the peer device ip that selectClusterDeviceScope stored in each cluster scope.
   */
  def clusterDeviceIpExpression(): Expression[String] = ScopeValueExpression(CLUSTER_COMPARISON_DEVICE_IP).invisible().asString()
}

/**
 * Extends Throwable so it can be the cause of EvaluationException; a missing cause is passed on as
 * null.
 */
private case class ClusterComparisonFailure(message: String, cause: Option[Throwable] = None) extends Throwable(message, cause.orNull)

/**
 * Built from one tags store row, taking the id, name and ip columns by their configured tag names.
 */
private case class DeviceDescription(id: String, name: String, ip: String)
