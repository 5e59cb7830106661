/*
 * Adapts a measurement entity class to the TrendMeasurement interface, answering each query from
 * the class itself through type checks or reflection.
 */
package com.daldatix.server.trends;

import com.daldatix.server.rememberall.measurements.entities.base.MeasurementVersion2Base;
import com.daldatix.server.rememberall.measurements.entities.base.MultipleTrends;
import com.daldatix.server.rememberall.measurements.entities.base.TrendBase;

public class GenericTrendMeasurement<M2 extends MeasurementVersion2Base & TrendBase> implements TrendMeasurement {

    private final Class<M2> measurement;

    public GenericTrendMeasurement(Class<M2> measurement) {
        this.measurement = measurement;
    }

    @Override
    public Class<? extends MeasurementVersion2Base> getMeasurementsForSubParamExtraction() {
        return measurement;
    }

    @Override
    public boolean hasParameters() {
        // True when the class is MultipleTrends or a subtype of it.
        return MultipleTrends.class.isAssignableFrom(measurement);
    }

    @Override
    public String getMeasurementDataType() {
        String type = null;
        try {
            // Looks up dataSourceType declared directly on this class, builds an instance of its
            // type with a no-argument constructor and takes its toString; any failure leaves null.
            type =  measurement.getDeclaredField("dataSourceType").getType().newInstance().toString();
        } catch (Exception e) {

        }
        return type;
    }
}
