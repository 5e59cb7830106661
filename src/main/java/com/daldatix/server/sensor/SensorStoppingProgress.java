package com.daldatix.server.sensor;

import com.daldatix.apidata.time.TimeSpan;

/**
 * Class which keeps the state of the sensor stopping progress.
 *
 */
public class SensorStoppingProgress {
	private SensorStoppingState state;
	private long lastSensorStopUpdate;

	/**
	 * Constructor.
	 * 
	 * @param state
	 *            the current state.
	 */
	public SensorStoppingProgress(SensorStoppingState state) {
		this(state, System.currentTimeMillis());
	}

	/**
	 * Constructor.
	 * 
	 * @param state
	 *            the state.
	 * @param lastSensorStopUpdate
	 *            the time at which this state was set.
	 */
	public SensorStoppingProgress(SensorStoppingState state, long lastSensorStopUpdate) {
		this.state = state;
		this.lastSensorStopUpdate = lastSensorStopUpdate;
	}

	/**
	 * Returns the current state.
	 * 
	 * @return the current state.
	 */
	public SensorStoppingState getState() {
		return state;
	}

	/**
	 * Return the percentage completion of the sensor stopping process. This is calculated using the number of states and what state we're at.
	 * 
	 * @return the percentage completion of the sensor stopping process.
	 */
	public int percentageComplete() {
		int percentageComplete;

		switch (this.state) {
			case DONE:
				percentageComplete = 100;
				break;

			case NOT_STARTED:
				percentageComplete = 0;
				break;

			default:
				// assume each state takes 5 minutes
				final double currentStatePartDone = getCurrentStatePartDone(TimeSpan.fromMinutes(5L));
				percentageComplete = (int) (100 * (((double) ((this.state.ordinal() - 1) + currentStatePartDone) / (SensorStoppingState.values().length - 2))));
				break;
		}

		return percentageComplete;
	}

	/**
	 * Calculates the portions of the current stopping state that we're done with. This is a number between zero and one.
	 * 
	 * @param expectedExecutionTimeSpan
	 *            the expected time span of the current part.
	 * @return the portions of the current stopping state that we're done with.
	 */
	private double getCurrentStatePartDone(TimeSpan expectedExecutionTimeSpan) {
		// when calculating the percentage, make sure we're not > 1
		return Math.min((double) (System.currentTimeMillis() - this.lastSensorStopUpdate) / expectedExecutionTimeSpan.toMilliseconds(), 1.0);
	}
}
