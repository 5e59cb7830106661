package com.daldatix.server.trends;

import com.daldatix.server.rememberall.measurements.entities.base.MeasurementVersion2Base;

/**
 * Describes one trend measurement type and how its sub-parameters are handled.
 */
public interface TrendMeasurement {
    public Class<? extends MeasurementVersion2Base> getMeasurementsForSubParamExtraction();

    // whether or not this measurement already handles the subparams
    public boolean hasParameters();

    // returns the measurement data type
    public String getMeasurementDataType();
}
