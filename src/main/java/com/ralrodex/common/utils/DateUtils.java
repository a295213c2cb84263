/*
 * Formats and parses dates with a new SimpleDateFormat in the default locale on each call, and
 * uses the Android DateUtils formatter for locale-aware "pretty" strings. The overloads that take
 * a timeZoneMinutesOffset first compute the difference between the offset TimeZoneUtils reports
 * for the present moment and the given offset. They shift the instant back by that many minutes
 * and then format it in the device zone, so the printed clock time reflects the target offset.
 */
package com.ralrodex.common.utils;

import android.content.Context;

import com.ralrodex.common.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils extends android.text.format.DateUtils {
	private static final String TAG = DateUtils.class.getSimpleName();

	public static String getFullDate(Date date) {
		// The trailing Z prints the device zone as a numeric offset, such as +0200.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
		return simpleDateFormat.format(date);
	}

	public static String getFullLocalDate(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
		return simpleDateFormat.format(date);
	}

	public static String getFullReadableLocalDate(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		return simpleDateFormat.format(date);
	}

	public static String getFullReadableLocalDate(Date date, Long timeZoneMinutesOffset) {
		long currentMinutes = TimeZoneUtils.getMinuteOffset(new Date());
		// Example: a reported current offset of 60 and a given offset of -300 give 360, so six
		// hours are subtracted before formatting.
		Date localDate = subtractMinutes(date, (currentMinutes - timeZoneMinutesOffset));
		return getFullReadableLocalDate(localDate);
	}

	public static Date getLocalDate(String fullLocalDate) {
		SimpleDateFormat simpleDateFormat;
		// A string ending in a literal Z is read as UTC through the quoted pattern and the GMT
		// zone set below. Any other string must carry a numeric offset such as +0200, which then
		// decides the instant.
		if (fullLocalDate.endsWith("Z"))
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
		else
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		try {
			return simpleDateFormat.parse(fullLocalDate);
		} catch (ParseException e) {
			Logger.e(TAG, e.getMessage(), e);
			// Unparseable input returns null, so callers must check the result.
			return null;
		}
	}

	public static String getLocalDateOnly(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return simpleDateFormat.format(date);
	}

	public static String getLocalDateOnly(Date date, Long timeZoneMinutesOffset) {
		long currentMinutes = TimeZoneUtils.getMinuteOffset(new Date());
		Date localDate = subtractMinutes(date, (currentMinutes - timeZoneMinutesOffset));
		return getLocalDateOnly(localDate);
	}

	public static String getLocalDateOnly_AmericanFormat(Date date, Long timeZoneMinutesOffset) {
		long currentMinutes = TimeZoneUtils.getMinuteOffset(new Date());
		Date localDate = subtractMinutes(date, (currentMinutes - timeZoneMinutesOffset));
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
		return simpleDateFormat.format(localDate);
	}

	public static String getLocalTime(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
		return simpleDateFormat.format(date);
	}

	public static String getLocalTime(Date date, Long timeZoneMinutesOffset) {
		long currentMinutes = TimeZoneUtils.getMinuteOffset(new Date());
		Date localDate = subtractMinutes(date, (currentMinutes - timeZoneMinutesOffset));
		return getLocalTime(localDate);
	}

	public static String getLocalTimeWithSeconds(Date date) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		return simpleDateFormat.format(date);
	}

	public static String getPrettyDateAndTime(Context context, Date date) {
		Calendar current = Calendar.getInstance();
		current.setTime(new Date());

		Calendar other = Calendar.getInstance();
		other.setTime(date);
		// The year is omitted when the date falls in the current calendar year, judged in the
		// default zone.
		return sameYear(current, other) ? formatDateTime(context, date.getTime(), FORMAT_ABBREV_MONTH | FORMAT_SHOW_DATE | FORMAT_SHOW_TIME) : formatDateTime(context, date.getTime(), FORMAT_ABBREV_MONTH | FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR | FORMAT_SHOW_TIME);
	}

	public static String getPrettyDateAndTimeWithTimeZone(Context context, Date date, long timeZoneMinutesOffset) {
		long currentMinutes = TimeZoneUtils.getMinuteOffset(new Date());
		long timeDiff = currentMinutes - timeZoneMinutesOffset;
		Date localDate = subtractMinutes(date, timeDiff);
		// The suffix is the offset difference in whole hours, truncated by integer division: a
		// difference of 90 minutes gives " -1", and -330 gives " +5".
		return getPrettyDateAndTime(context, localDate) + (timeDiff >= 0 ? " -" : " +") + String.valueOf(Math.abs(timeDiff / 60));
	}

	public static String getPrettyDateOnly(Context context, Date date) {
		Calendar current = Calendar.getInstance();
		current.setTime(new Date());

		Calendar other = Calendar.getInstance();
		other.setTime(date);
		return sameYear(current, other) ? formatDateTime(context, date.getTime(), FORMAT_ABBREV_MONTH) : formatDateTime(context, date.getTime(), FORMAT_ABBREV_MONTH | FORMAT_SHOW_YEAR);
	}

	public static String getPrettyTimeOnly(Context context, long millis) {
		return formatDateTime(context, millis, FORMAT_ABBREV_MONTH | FORMAT_SHOW_TIME);
	}

	public static String getPrettyTimeOnly(Context context, Date date) {
		if (date == null)
			return null;

		return formatDateTime(context, date.getTime(), FORMAT_ABBREV_MONTH | FORMAT_SHOW_TIME);
	}

	public static String getPrettyTimeSpent(long durationInMillis, String format) {
		long minute = (durationInMillis / (1000 * 60)) % 60;
		// Hours are not wrapped: 3,900,000 ms gives hour 1 and minute 5. The format must therefore
		// take a number and then a string, as in "%d:%s".
		long hour = (durationInMillis / (1000 * 60 * 60));
		// Adding 100 and dropping the first digit zero-pads minutes to two digits: 5 becomes "105"
		// and then "05".
		String minuteString = String.valueOf(100 + minute).substring(1);

		return String.format(Locale.getDefault(), format, hour, minuteString);
	}

	private static boolean sameYear(Calendar first, Calendar second) {
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR);
	}

	private static Date subtractMinutes(Date date, long minutesToSubtract) {
		// A negative count moves the date forward.
		long dateTime = date.getTime();
		return new Date(dateTime - (minutesToSubtract * 60 * 1000));
	}
}
