package com.daldatix.server.rules

import com.daldatix.server.common.data.{DevicesDao, SnapshotsDao, TagsStoreDao, TimeSeriesDao}

/**
 * Rule context placeholders for provisioning of interfaces for rules to interact with device data.
 *
 * @param metaDao meta data provisioning interface.
 * @param tsDao time series provisioning interface.
 */
case class RuleContext(metaDao: TagsStoreDao, tsDao: TimeSeriesDao, snapshotsDao: SnapshotsDao, devicesDao: DevicesDao)
