/*
 * Collects the trend measurements once, at construction, from GenericTrendConverter.
 */
package com.daldatix.server.trends;

import com.daldatix.server.metrics.trends.GenericTrendConverter;
import com.daldatix.server.metrics.trends.Measurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrendsMeasurementRegistry {
	
	private final ArrayList<Measurement> measurements = new ArrayList<Measurement>();
	
	public TrendsMeasurementRegistry() {
		Collections.addAll(measurements, GenericTrendConverter.trendMeasurements());
	}
	
	public List<Measurement> getMeasurements(){
		// Returns the internal list itself, so changes made by a caller show up in the registry.
		return measurements;
	}
}
