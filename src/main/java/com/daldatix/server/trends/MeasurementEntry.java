/*
 * A timestamped measurement value that sorts by timestamp alone.
 */
package com.daldatix.server.trends;

public class MeasurementEntry implements Comparable<MeasurementEntry> {

	public long timestamp;
	public Double value;
	

	public MeasurementEntry(long timestamp, Double value) {
		this.timestamp = timestamp;
		this.value = value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public Double getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "MeasurementEntry{" +
				"timestamp=" + timestamp +
				", value=" + value +
				'}';
	}

	@Override
	public int compareTo(MeasurementEntry o) {
		// Ignores the value, so two entries with the same timestamp compare as equal; the value
		// may be null.
		return Long.valueOf(this.timestamp).compareTo(Long.valueOf(o.timestamp));
	}
}
