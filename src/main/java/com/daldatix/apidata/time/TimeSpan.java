package com.daldatix.apidata.time;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import org.joda.time.Duration;
import org.joda.time.PeriodType;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Used to represent a time span in various periods.
 * 
 * @see TimePeriod
 * @see TimeUtils as well ... for a bunch of time APIs.
 */
public class TimeSpan implements Serializable, Comparable<TimeSpan> {
	public static enum TimePeriod {
		MILLISECOND (1, "millisecond", "milliseconds"),
		/**
		 * Each period is built from the previous one, so the constants must stay in ascending
		 * order: a week is 604800000 ms.
		 */
		SECOND (MILLISECOND.ms * 1000, "second", "seconds"),
		MINUTE (SECOND.ms * 60, "minute", "minutes"),
		HOUR (MINUTE.ms * 60, "hour", "hours"),
		DAY (HOUR.ms * 24, "day", "days"),
		WEEK (DAY.ms * 7, "week", "weeks");
		
		private TimePeriod(long milliseconds, String singularName, String pluralName) {
			this.ms = milliseconds;
			this.singularName = singularName;
			this.pluralName = pluralName;
		}
		
		long ms;
		String singularName;
		String pluralName;

		public long getMillisecondsInPeriod() {
			return ms;
		}
	}
	
	/**
	 * Sorted ascending by length; toShortString walks it from the largest period down.
	 */
	private static TimePeriod[] periodsBySize =  TimePeriod.values();
	static {
		Arrays.sort(periodsBySize, new Comparator<TimePeriod>() {
			@Override
			public int compare(TimePeriod o1, TimePeriod o2) {
				return Long.valueOf(o1.ms).compareTo(o2.ms);
			}
		});
	}
	
	public static final TimeSpan ZERO_TIME = TimeSpan.fromMilliseconds(0);
	/**
	 * Long.MAX_VALUE marks an infinite span; arithmetic methods check for it before adding to a
	 * time.
	 */
	public static final TimeSpan INFINITE = TimeSpan.fromMilliseconds(Long.MAX_VALUE);
	
	
	private static final long serialVersionUID = -5500999959021124152L;
	private long milliseconds;
	
	public TimeSpan(long milliseconds) {
		this.milliseconds = milliseconds;
	}
	
	public TimeSpan (long value, TimePeriod units) { 
	    // No overflow check: a large value times units.ms wraps silently.
	    this.milliseconds = value * units.ms;
	}
	
	public long toMilliseconds() {
		return milliseconds;
	}
	
	public long getTotalSeconds() {
		return toMilliseconds() / TimePeriod.SECOND.ms;
	}
	
	public long getTotalMinutes() {
		return toMilliseconds() / TimePeriod.MINUTE.ms;
	}
	
	public long getTotalHours() {
		return toMilliseconds() / TimePeriod.HOUR.ms;
	}
	
	public long getTotalDays() {
		return toMilliseconds() / TimePeriod.DAY.ms;
	}
	
	@Override
	public String toString() {
		return "TimeSpan ["+ prettyPrintHours(milliseconds) +']';
	}
	
	public boolean isGreaterThan(TimeSpan other) {
		return isGreaterThan(other.toMilliseconds());
	}
	
	public boolean isGreaterThan(long other) {
		return milliseconds > other;
	}
	
	public long getMillisInTimeSpanFromNow() {
		if (isInfiniteTimeSpan()) {
			return toMilliseconds();
		} else {
			return System.currentTimeMillis() + toMilliseconds();
		}
	}
	
	public Calendar addToCalendar(Calendar start) {
		Calendar result = (Calendar) start.clone();

		if (!isInfiniteTimeSpan()) {
			// We have to break this to hours and milliseconds, which are all that add() cares about
			int hours = (int) getTotalHours();
			// The int cast of hours holds up to about 245000 years; the remainder is always below
			// 3600000, which fits in an int.
			int millisecondsInLastHour = (int) (toMilliseconds() - hours * TimePeriod.HOUR.ms);
			result.add(Calendar.HOUR, hours);
			result.add(Calendar.MILLISECOND, millisecondsInLastHour);
		} else {
			// Just for the sake of practicality, we're going to add 10 years. That should be enough.
			result.add(Calendar.YEAR, 10);
		}
		
		return result;
	}
	
	public Calendar subtractFromCalendar(Calendar start) {
		Calendar result = (Calendar) start.clone();

		if (!isInfiniteTimeSpan()) {
			// We have to break this to hours and milliseconds, which are all that add() cares about
			int hours = (int) getTotalHours();
			int millisecondsInLastHour = (int) (toMilliseconds() - hours * TimePeriod.HOUR.ms);
			result.add(Calendar.HOUR, -1 * hours);
			result.add(Calendar.MILLISECOND, -1 * millisecondsInLastHour);
		} else {
			// Just for the sake of practicality, we're going to subtract 10 years. That should be enough.
			result.add(Calendar.YEAR, -10);
		}
		
		return result;
	}
	
	public boolean isInfiniteTimeSpan() {
		return Long.MAX_VALUE == milliseconds;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Hashes the long after converting it to double, matching equals below; longs above 2^53
		// that round to the same double collide in both.
		temp = Double.doubleToLongBits(milliseconds);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TimeSpan other = (TimeSpan) obj;
		if (Double.doubleToLongBits(milliseconds) != Double.doubleToLongBits(other.milliseconds)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Converts the time span into days, hours, minutes, etc... as appropriate.
	 */
	public String toShortString() {
		if (0 == milliseconds) {
			return "0 ms";
		}
		
		Double valByPeriod;
		final int howManyDigitsAllowedAfterDecPoint = 0; 
		// With zero allowed decimals this is 1, so only whole multiples of a period pass the test.
		final double exponent = Math.pow(10D, (double)howManyDigitsAllowedAfterDecPoint);
		
		for (int i = periodsBySize.length - 1; i >=0; i--) {
			// Picks the largest period that divides evenly: 7200000 ms gives "2 hours", and 90000
			// ms gives "90 seconds".
			valByPeriod = (((double)milliseconds)/(double)periodsBySize[i].ms);
			if (Math.floor(valByPeriod * exponent) == valByPeriod * exponent) {
				// The count is printed from the whole-number quotient, for example 2 rather than
				// "2.0"; a negative count such as -1 still gets the plural form.
				return String.format("%s %s", String.valueOf(milliseconds / periodsBySize[i].ms), ((1 == valByPeriod) ? periodsBySize[i].singularName : periodsBySize[i].pluralName));
			}
		}
		
		// Never reached for whole milliseconds, since every value divides evenly by MILLISECOND.
		return "";
	}

	@Override
	public int compareTo(TimeSpan o) {
		if (this.milliseconds < o.milliseconds) {
			return -1;
		} else if (this.milliseconds > o.milliseconds) {
			return 1;
		} else {
			return 0;
		}
	}

	public static TimeSpan fromSeconds(long seconds) {
		return new TimeSpan(TimePeriod.SECOND.ms * seconds);
	}
	
	public static TimeSpan fromMinutes(long minutes) {
		return new TimeSpan(TimePeriod.MINUTE.ms * minutes);
	}
	
	public static TimeSpan fromHours(long hours) {
		return new TimeSpan(TimePeriod.HOUR.ms * hours);
	}
	
	public static TimeSpan fromDays(long days) {
		return new TimeSpan(TimePeriod.DAY.ms * days);
	}
	
	public static TimeSpan fromMilliseconds(long ms) {
		return new TimeSpan(ms);
	}

	/**
	 * Gets the milliseconds value, safely cast as an integer.<BR>
	 * If the milliseconds value is suitable for conversion to int, then it will be. If the milliseconds value is bigger or smaller than int can accomodate, 
	 * than the method will throw an IllegalArgumentException.
	 */
	public int safelyGetMillisAsInteger() {
		if (milliseconds < Integer.MIN_VALUE || milliseconds > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(milliseconds + " cannot be cast to int without changing its value.");
		}
		return (int) milliseconds;
	}
	
	@SuppressWarnings("deprecation")
    private String prettyPrintHours(long millis) {
        // Values under one second in magnitude are raised to one second, so they don't print as
        // all zeros.
        if (millis > 0 && millis < 1000) {
            millis = 1000;
        }
        else if (millis < 0 && millis > -1000) {
            millis = -1000;
        }
        Duration duration = new Duration(millis);
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix(" Day", " Days")
                .appendSeparator(", ")
                .printZeroIfSupported()
                .minimumPrintedDigits(2)
                .appendHours()
                .appendSeparator(":")
                .appendMinutes()
                .appendSeparator(":")
                .appendSeconds()
                .appendSeparator(":")
                .toFormatter();  
        return formatter.print(duration.toPeriod(PeriodType.dayTime(), ISOChronology.getInstanceUTC()));
    }
}
