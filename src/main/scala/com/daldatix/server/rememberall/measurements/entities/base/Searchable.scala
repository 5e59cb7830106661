/*
 * Holds a searchable text document that may point at a measurement class and classifier, with a
 * factory that takes Guava Optionals for Java callers.
 */
package com.daldatix.server.rememberall.measurements.entities.base

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.google.common.base.Optional
import com.daldatix.server.rememberall.base.implicits.MeasurementsMapperClassHints

object SearchableDocument {
	val Text = "text"
	val FriendlyName = "friendlyName"
	val MeasurementClass = "measurement"
}

/**
 * Jackson skips any _id property for this class.
 */
@JsonIgnoreProperties(Array("_id")) case class SearchableDocument(
																	    friendlyName: String,
																	    text: String,
																	    classifier: Option[String],
																	    measurement: Option[Class[_ <: MeasurementVersion2Base]],
																	    iTime: Long) {
	/**
	 * None when no measurement class is set, otherwise that class's hint.
	 */
	def docType = measurement.map(MeasurementsMapperClassHints.hintFor)
}

object SearchableDocumentJava {
	def apply[A <: MeasurementVersion2Base](friendlyName: String,
											text: String,
											classifier: Optional[String],
											measurementClass: Optional[Class[A]],
											iTime: Long
											): SearchableDocument = {
		// orNull turns an absent Optional into null, which Option maps to None.
		SearchableDocument(friendlyName, text, Option(classifier.orNull()), Option(measurementClass.orNull()), iTime)
	}
}

trait Searchable {
	// This self-type allows only measurement types to mix this in.
	self: MeasurementVersion2Base =>
}
