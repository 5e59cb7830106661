package com.daldatix.apidata.time;

import java.util.Calendar;
import java.util.Formatter;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class TimeUtils {
	private static Calendar calForGetCalendarString;
	
	/**
	 * YYYY is the Joda year-of-era field, and zzz is the short zone name.
	 */
	private static DateTimeFormatter MONTH_DAY_YEAR_FORMAT = DateTimeFormat.forPattern("MMM dd YYYY");
	private static DateTimeFormatter MONTH_DAY_HOUR_MINUTE_YEAR_TIMEZONE_FORMAT = DateTimeFormat.forPattern("MMM dd HH:mm YYYY zzz");
	private static BaseSafeSleep safeSleeper;

	/**
	 * Prints the date of the calendar, followed by the time and time zone unless the time is exactly midnight.
	 */	
	public static String getCalendarString(Calendar cal) {
		Formatter formatter = new Formatter();
		if (cal.get(Calendar.HOUR_OF_DAY) == 0 &&
			cal.get(Calendar.MINUTE) == 0 &&
			cal.get(Calendar.SECOND) == 0 
		) {
			// The format ignores milliseconds, so a time of midnight plus some milliseconds still
			// prints as a date only.
			return formatter.format("%tb %td %tY",cal,cal,cal).out().toString();
		} else {
			return formatter.format("%tb %td %tT %tY %tZ",cal,cal,cal,cal,cal).out().toString();
		}
	}
	
	public static String getCalendarString(DateTime dt) {
		if (dt.getHourOfDay() == 0 &&
			dt.getMinuteOfHour() == 0 &&
			dt.getSecondOfMinute() == 0 
		) {
			return MONTH_DAY_YEAR_FORMAT.print(dt);
		} else {
			return MONTH_DAY_HOUR_MINUTE_YEAR_TIMEZONE_FORMAT.print(dt);
		}
	}
	
	/**
	 * Similar to getCalendarString(Calendar), only it takes the time in milliseconds.
	 */
	public static String getCalendarString(long millis) {
		// A single static calendar is reused; it isn't thread safe, so access to it is synchronized.
		synchronized (TimeUtils.class) {
			if (null == calForGetCalendarString) {
				calForGetCalendarString = Calendar.getInstance();
			}
			
			calForGetCalendarString.setTimeInMillis(millis);
			return getCalendarString(calForGetCalendarString);
		}
	}
	
	/**
	 * If cal is null, then a new one is returned, as it would have been returned from Calendar.getInstance().
	 * If cal is not null, then it's time in millis is updated with System.currentTimeMillis()
	 */
	public static Calendar updateCalendarToNow(Calendar cal) {
		if (null == cal) {
			return Calendar.getInstance();
		}
		
		cal.setTimeInMillis(System.currentTimeMillis());
		return cal;
	}
	
	/**
	 * Sleeps for 'millis' milliseconds, rounded up to a multiple of 10 milliseconds.
	 * 
	 * @param millis How long to sleep
	 * 
	 * @throws InterruptedException If the thread is interrupted while sleeping.
	 */
	public static void safeSleep(long millis) throws InterruptedException { 
		getSafeSleeper().safeSleep(millis);
	}

	private abstract static class BaseSafeSleep {
		abstract void safeSleep(long millis) throws InterruptedException;
	}
	
	private static class StandardSafeSleepImpl extends BaseSafeSleep {
		@Override
		void safeSleep(long millis) throws InterruptedException {
			// Rounds up to the next multiple of 10: 23 sleeps 30. A negative value makes
			// Thread.sleep throw.
			if (millis % 10 == 0) {
				Thread.sleep(millis);
			} else  {
				Thread.sleep(millis + (10 - millis % 10));
			}
		}
	}
	
	private static BaseSafeSleep getSafeSleeper() {
		return new StandardSafeSleepImpl();
	}
	
	public static void safeSleep(TimeSpan time) throws InterruptedException {
		safeSleep(time.toMilliseconds());
	}
	
	public static DateTimeZone parseDateTimeZone(String offset) {
	    StringBuilder newOffset = new StringBuilder();
	    
	    // Accepts "5:30", "+5:30" or "-05:30". Hour and minute are padded to two digits, so all
	    // three become "+05:30" or "-05:30".
	    if(offset.charAt(0) == '-') {
	        newOffset.append('-');
	    } else {
	        newOffset.append('+');
	    }
	    
	    // The input needs at least one colon; otherwise parts[1] throws
	    // ArrayIndexOutOfBoundsException. An empty string fails earlier at charAt(0).
	    String[] parts = (offset.charAt(0) != '-' && offset.charAt(0) != '+') ? offset.split(":") : offset.substring(1).split(":");
	    
	    newOffset.append(StringUtils.leftPad(parts[0],2, '0'));
	    newOffset.append(':');
	    newOffset.append(StringUtils.leftPad(parts[1],2, '0'));
	    
	    final DateTimeZone timeZone;
        // Zero offset maps to the UTC instance, not a fixed-offset zone with the ID "+00:00".
        if( "+00:00".equals(newOffset.toString()) ) {
            timeZone = DateTimeZone.UTC;
        } else {
            timeZone = DateTimeZone.forID(newOffset.toString());
        }
	    return timeZone;
	}	

	/**
	 * Creates a DateTime object representing the specified period from now.
	 * @param period The period to add.
	 */
	public static DateTime fromNow(Period period) {
	    DateTime retval = new DateTime();
	    retval = retval.plus(period);
	    return retval;
	}
	
	public static String prettyPrintTimestamp(long millis) {
		if (millis < 0) {
			throw new IllegalArgumentException("millis is a negative number: " + millis);
		}
		
		Duration duration = new Duration(millis);
		PeriodFormatter formatter = new PeriodFormatterBuilder()
	     .appendDays()
	     .appendSuffix("d")
	     .appendHours()
	     .appendSuffix("h")
	     .appendMinutes()
	     .appendSuffix("m")
	     .appendSeconds()
	     .appendSuffix("s")
	     .toFormatter();
		
		// Day-time period type in UTC, so days are always 24 hours and hours never roll into
		// months; zero fields are omitted, and zero prints as an empty string.
		return formatter.print(duration.toPeriod(PeriodType.dayTime(), ISOChronology.getInstanceUTC()));
	}
	
	/**
	 * Prints timestamp in readable format.
	 * @param millis timestamp in milliseconds
	 * @return printed human readable string
	 */
	@SuppressWarnings("deprecation")
	public static String prettyPrintTimestampReadable(long millis) {
	    if (millis < 0) {
            throw new IllegalArgumentException("millis is a negative number: " + millis);
        }
	    
	    // Print at least one second
	    if (millis < 1000) {
	        millis = 1000;
	    }
	    
        Duration duration = new Duration(millis);
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix(" Day", " Days")
                .appendSeparator(", ")
                .appendHours()
                .appendSuffix(" Hour", " Hours")
                .appendSeparator(", ")
                .appendMinutes()
                .appendSuffix(" Minute", " Minutes")
                .appendSeparator(", ")
                .appendSeconds()
                .appendSuffix(" Second", " Seconds")
                .appendSeparator(", ")
                .toFormatter();  
        return formatter.print(duration.toPeriod(PeriodType.dayTime(), ISOChronology.getInstanceUTC()));
	}
	
	public static String prettyPrintPeriod(Period period) {
	    if (null == period) {
	        throw new IllegalArgumentException("period argument is null");
	    }
	    
        return period.toString(PeriodFormat.getDefault());
	}
}
