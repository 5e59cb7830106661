package com.daldatix.apidata.metrics

/**
  * List of well-known tags used for live config metrics.
  */
object LiveConfigTags {
	/**
	  * A tag with this name should appear in the metric name itself. It indicates that this metric contains live-config data.
	  */
	val LIVE_CONFIG_TAG = "live-config"

	/**
	  * The name to display in the UI for this device (ex: Check Point R80.10 on 2.6.18-92cpx86_64).
	  */
	val DISPLAY_NAME_TAG = "display-name"

	/**
	  * The string identifier for the device type (ex: specific model).
	  */
	val DISPLAY_TYPE_TAG = "im.dstype.displayType"

	/**
	  * Metadata of the poller used to extract the sub-poller's based on the advertised metric name.
	  */
	val IDENTITY_TAGS_TAG = "im.identity-tags"
}
