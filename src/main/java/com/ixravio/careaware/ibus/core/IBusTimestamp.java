package com.ixravio.careaware.ibus.core;

import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * A date/time object for iBus including absolute local time and relative origin timezone information.
 */
public class IBusTimestamp {
	public static final String UNKNOWN_TIMEZONE = "UNKNOWN";

	private static final I18N I18N = I18NFactory.createI18N(IBusTimestamp.class);

	private static final Set<String> AVAILABLE_TZ_IDS = IBusUtils.asSet(TimeZone.getAvailableIDs());

	/**
	 * 86,399,999 ms, one millisecond short of a day, so accepted offsets run from -23:59:59.999 to
	 * +23:59:59.999.
	 */
	private static final int MAX_OFFSET_MILLIS = (int)TimeUnit.DAYS.toMillis(1) - 1;

	private final Long time;

	private final String zoneId;

	private final Integer zoneOffset;

	private static final String ISO8601_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	private static final String ISO8601_SECS = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String ISO8601_MINS = "yyyy-MM-dd'T'HH:mmZ";
	private static final String ISO8601_NO_TZ_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	private static final String ISO8601_NO_TZ_SECS = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String ISO8601_NO_TZ_MINS = "yyyy-MM-dd'T'HH:mm";

	/**
	 * @return An IBusTimestamp representing the current local time with default timezone.
	 */
	public static IBusTimestamp now() {
		return fromTime(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Shorthand for getting an IBusTimestamp for a time in milliseconds since the epoch
	 * 
	 * @param time
	 *            time in milliseconds since the epoch
	 * @return An IBusTimestamp representing this local time with default timezone
	 */
	public static IBusTimestamp fromTimeMillis(long time) {
		return fromTime(time, TimeUnit.MILLISECONDS);
	}

	/**
	 * Shorthand for getting an IBusTimestamp for a time since the epoch
	 * 
	 * @param time
	 *            Time since the epoch
	 * @param unit
	 *            TimeUnit that {@code time} is in
	 * @return An IBusTimestamp representing this local time with default timezone
	 */
	public static IBusTimestamp fromTime(long time, TimeUnit unit) {
		// The stored offset is the default zone's offset at this instant, with daylight saving
		// applied.
		return new Builder().time(time, unit).zone(TimeZone.getDefault()).build();
	}

	/**
	 * Shorthand for getting an IBusTimestamp for a time represented in a Calendar object
	 * 
	 * @param calendar
	 *            Calendar object
	 * @return An IBusTimestamp representing this local time with the calendar's timezone
	 */
	public static IBusTimestamp fromCalendar(Calendar calendar) {
		return new Builder().timeMillis(calendar.getTimeInMillis()).zone(calendar.getTimeZone()).build();
	}

	/**
	 * Shorthand for getting an IBusTimestamp for a times represented in a Date object
	 * 
	 * @param date
	 *            Date object
	 * @return An IBusTimestamp representing this local time with default timezone
	 */
	public static IBusTimestamp fromDate(Date date) {
		return new Builder().timeMillis(date.getTime()).zone(TimeZone.getDefault()).build();
	}

	/**
	 * Parse ISO8601 (i.e. RFC3339) strings of the forms:<br>
	 * <ul>
	 * <li>yyyy-MM-ddThh:mm
	 * <li>yyyy-MM-ddThh:mmZ
	 * <li>yyyy-MM-ddThh:mm+0000
	 * <li>yyyy-MM-ddThh:mm+00:00
	 * <li>yyyy-MM-ddThh:mm:ssZ
	 * <li>yyyy-MM-ddThh:mm:ss+0000
	 * <li>yyyy-MM-ddThh:mm:ss+00:00
	 * </ul>
	 * 
	 * @param iso8601
	 *            ISO8601/RFC3339 formatted time string
	 * @return An IBusTimestamp representing the time in the string
	 */
	public static IBusTimestamp fromIso8601Time(String iso8601) {
		// Patterns are tried from most to least precise, and the first that parses wins. A fresh
		// format is made per attempt because SimpleDateFormat keeps mutable state and is not
		// thread-safe.
		for (String pattern : Arrays.asList(ISO8601_MILLIS, ISO8601_SECS, ISO8601_MINS)) {
			Date date = parseSilent(new ISO8601TZDateFormat(pattern), iso8601);
			if (date != null) {
				Builder builder = new IBusTimestamp.Builder().timeMillis(date.getTime());
				// A trailing "Z" maps to the UTC zone ID rather than to a bare zero offset.
				if (iso8601.endsWith("Z")) {
					return builder.zone(TimeZone.getTimeZone("UTC")).build();
				}
				try {
					// The offset sign is taken from the last '+'. If there is none, the last '-'
					// is used, since the date's own hyphens all come before the offset. For
					// "2020-01-02T03:04-05:00" this yields "-05:00".
					int idx = iso8601.lastIndexOf('+');
					if (idx == -1) {
						idx = iso8601.lastIndexOf('-');
					}
					int offsetMillis = parseIsoOffset(iso8601.substring(idx));
					// A zero numeric offset is stored under the UTC zone, so "+00:00" builds a
					// timestamp equal to one parsed from a trailing "Z".
					if (offsetMillis == 0) {
						return builder.zone(TimeZone.getTimeZone("UTC")).build();
					}
					return builder.zoneOffsetMillis(offsetMillis).build();
				} catch (IndexOutOfBoundsException e) {
					throw new IllegalArgumentException(I18N.translate("error.parseiso8601",
							"Failed to parse ISO-8601 string: {0}", iso8601), e);
				} catch (IllegalArgumentException e) {
					throw new IllegalArgumentException(I18N.translate("error.parseiso8601",
							"Failed to parse ISO-8601 string: {0}", iso8601), e);
				}
			}
		}

		// Strings with no offset are read as UTC and stored under the UTC zone.
		for (String pattern : Arrays.asList(ISO8601_NO_TZ_MILLIS, ISO8601_NO_TZ_SECS, ISO8601_NO_TZ_MINS)) {
			DateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = parseSilent(format, iso8601);
			if (date != null) {
				return new IBusTimestamp.Builder().timeMillis(date.getTime()).zone(TimeZone.getTimeZone("UTC")).build();
			}
		}

		throw new IllegalArgumentException(I18N.translate("error.parseiso8601",
				"Failed to parse ISO-8601 string: {0}", iso8601));
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * @param zoneId
	 *            Timezone id string (e.g. America/Chicago)
	 * @return true if {@code zoneId} is a valid timezone id (i.e. exists in your JVM's timezone database), otherwise
	 *         false
	 */
	public static boolean isValidZoneId(String zoneId) {
		// null is never a valid ID.
		return zoneId != null && AVAILABLE_TZ_IDS.contains(zoneId);
	}

	/**
	 * @param iBusTimestamps
	 *            the timestamps whose time fields should be included
	 * @return a list of the times represented by each IBusTimestamp in the passed collection. If
	 *         {@code iBusTimestamps} is null, the returned list will be empty.
	 */
	public static List<Long> getTimeMillis(Collection<IBusTimestamp> iBusTimestamps) {
		List<Long> times = new ArrayList<>();
		if (iBusTimestamps != null) {
			for (IBusTimestamp iBusTimestamp : iBusTimestamps) {
				times.add(iBusTimestamp.getTimeMillis());
			}
		}
		return times;
	}

	/**
	 * @param iBusTimestamps
	 *            the timestamps whose zone id fields should be included
	 * @return a list of the zone ids represented by each IBusTimestamp in the passed collection. If
	 *         {@code iBusTimestamps} is null, the returned list will be empty.
	 */
	public static List<String> getZoneIds(Collection<IBusTimestamp> iBusTimestamps) {
		List<String> zoneIds = new ArrayList<>();
		if (iBusTimestamps != null) {
			for (IBusTimestamp iBusTimestamp : iBusTimestamps) {
				zoneIds.add(iBusTimestamp.getZoneId());
			}
		}
		return zoneIds;
	}

	/**
	 * @param iBusTimestamps
	 *            the timestamps whose zone offset fields should be included
	 * @return a list of the zone offset milliseconds represented by each IBusTimestamp in the passed collection. If
	 *         {@code iBusTimestamps} is null, the returned list will be empty.
	 */
	public static List<Integer> getZoneOffsetMillis(Collection<IBusTimestamp> iBusTimestamps) {
		List<Integer> zoneOffsets = new ArrayList<>();
		if (iBusTimestamps != null) {
			for (IBusTimestamp iBusTimestamp : iBusTimestamps) {
				zoneOffsets.add(iBusTimestamp.getZoneOffsetMillis());
			}
		}
		return zoneOffsets;
	}

	/**
	 * Every zone setter also sets an offset, so a missing offset means neither a zone nor an
	 * offset was given.
	 */
	private IBusTimestamp(Builder builder) {
		if (builder.time == null) {
			throw new IllegalArgumentException(I18N.translate("error.noTime", "Must set a time"));
		}
		if (builder.zoneOffset == null) {
			throw new IllegalArgumentException(I18N.translate("error.noTZ",
					"Must set a timezone id or time zone offset"));
		}
		// Bounds are inclusive, so a full day, 86,400,000 ms, is rejected.
		if (builder.zoneOffset < -MAX_OFFSET_MILLIS || builder.zoneOffset > MAX_OFFSET_MILLIS) {
			throw new IllegalArgumentException(I18N.translate("error.tzOutOfRange",
					"Timezone offsetMillis={0} is not in valid range " + "[-23:59:59.999 to +23:59:59.999]",
					builder.zoneOffset));
		}
		time = builder.time;
		zoneId = builder.zoneId;
		zoneOffset = builder.zoneOffset;
	}

	/**
	 * @return time in milliseconds since the epoch
	 */
	public long getTimeMillis() {
		return time;
	}

	/**
	 * @param unit
	 *            the desired TimeUnit of the time
	 * @return time since the epoch in {@code unit}
	 */
	public long getTime(TimeUnit unit) {
		return unit.convert(getTimeMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * @return a TimeZone encompassing the zoneId when a valid zone id has been provided or the UTC offset otherwise
	 */
	public TimeZone getZone() {
		// A stored zone ID is used only when this JVM's timezone database knows it. Otherwise the
		// zone is rebuilt from the stored offset alone.
		if (IBusTimestamp.isValidZoneId(zoneId)) {
			return TimeZone.getTimeZone(zoneId);
		}
		if (zoneOffset == 0) {
			return TimeZone.getTimeZone("UTC");
		}
		// TimeZone.getTimeZone falls back to the GMT zone for an ID it cannot read. That fallback
		// is recognized by its ID and replaced with a fixed-offset zone named UNKNOWN, so the
		// stored offset is kept.
		TimeZone customTz = TimeZone.getTimeZone("GMT" + getZoneOffsetIso8601());
		if ("GMT".equals(customTz.getID())) {
			return new SimpleTimeZone(zoneOffset, UNKNOWN_TIMEZONE);
		}
		return customTz;
	}

	/**
	 * @see {@link #getZone()}
	 * @return the Olson/tzdata timezone id (e.g. America/Chicago). When no such timezone exists or could not be
	 *         determined, returns {@code UNKNOWN}.
	 */
	public String getZoneId() {
		// A null zone ID, left by the offset setters, is reported as UNKNOWN.
		return zoneId != null ? zoneId : UNKNOWN_TIMEZONE;
	}

	/**
	 * @return the time's UTC offset in milliseconds
	 */
	public int getZoneOffsetMillis() {
		return zoneOffset;
	}

	/**
	 * @param unit
	 *            the desired TimeUnit of the zone offset
	 * @return UTC offset in {@code unit}
	 */
	public long getZoneOffset(TimeUnit unit) {
		return unit.convert(getZoneOffsetMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * @return the ISO8601 string representation of the zone offset
	 */
	public String getZoneOffsetIso8601() {
		return printIsoOffset(zoneOffset);
	}

	/**
	 * @return A Calendar in the LOCAL timezone including the absolute time information
	 */
	public Calendar toLocalCalendar() {
		// Uses the JVM default zone, not the stored one; only the instant carries over.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar;
	}

	/**
	 * @return A Calendar in the ORIGIN timezone including the absolute time information
	 */
	public Calendar toOriginCalendar() {
		// For a timestamp built from a bare offset, getZone yields a fixed-offset zone, so this
		// calendar has no daylight saving rules.
		Calendar calendar = Calendar.getInstance(getZone());
		calendar.setTimeInMillis(time);
		return calendar;
	}

	/**
	 * Return an ISO8601 string representing the absolute time in the DEFAULT TIMEZONE.
	 * 
	 * @return ISO8601 string representation of this time with the LOCAL timezone
	 */
	public String toLocalIso8601() {
		DateFormat df = new ISO8601TZDateFormat();
		df.setTimeZone(TimeZone.getDefault());
		return df.format(toLocalCalendar().getTime());
	}

	/**
	 * Return an ISO8601 string representing the absolute time in the ORIGINAL TIMEZONE.
	 * 
	 * @return ISO8601 string representation of this time with the ORIGINAL timezone
	 */
	public String toOriginIso8601() {
		DateFormat df = new ISO8601TZDateFormat();
		df.setTimeZone(getZone());
		return df.format(toOriginCalendar().getTime());
	}

	@Override
	public String toString() {
		return "IBusTimestamp [time=" + time + ", zoneId=" + zoneId + ", zoneOffset=" + zoneOffset + "]";
	}

	@Override
	public int hashCode() {
		return IBusUtils.hashCode(time, zoneId, zoneOffset);
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (object == null || getClass() != object.getClass()) {
			return false;
		}

		IBusTimestamp o = (IBusTimestamp)object;

		// The instant alone does not decide equality. The same time with different zone IDs, or
		// with a zone ID versus an equal bare offset, compares unequal.
		return IBusUtils.equal(time, o.time) && IBusUtils.equal(zoneId, o.zoneId)
				&& IBusUtils.equal(zoneOffset, o.zoneOffset);
	}

	/**
	 * Builder for IBusTimestamp objects.
	 */
	public static class Builder {
		private Long time;
		private String zoneId;
		private Integer zoneOffset;

		public Builder() {
			// Empty Constructor
		}

		/**
		 * Builds a builder as a copy of another IBusTimestamp
		 * 
		 * @param copy
		 *            IBusTimestamp to copy into this
		 */
		public Builder(IBusTimestamp copy) {
			time = copy.time;
			zoneId = copy.zoneId;
			zoneOffset = copy.zoneOffset;
		}

		/**
		 * @param time
		 *            time in milliseconds since the epoch (absolute time)
		 * @return builder instance
		 */
		public Builder timeMillis(long time) {
			this.time = time;
			return this;
		}

		/**
		 * @param time
		 *            another representation of the time since the Epoch
		 * @param unit
		 *            the units of the time
		 * @return builder instance
		 */
		public Builder time(long time, TimeUnit unit) {
			this.time = unit.toMillis(time);
			return this;
		}

		/**
		 * Set the timezone/utc offset from the TimeZone object. Note: this method MUST be called after {@link #time}.
		 * 
		 * @param timeZone
		 *            TimeZone object
		 * @return builder instance
		 */
		public Builder zone(TimeZone timeZone) {
			// The offset is taken for this exact instant, so the time must already be set. Calling
			// a time setter afterwards leaves the offset computed for the old instant.
			if (time == null) {
				throw new IllegalArgumentException(I18N.translate("error.zoneBeforeTime",
						"Must set a time before setting the zone."));
			}
			zoneId = timeZone.getID();
			// get the TZ shift for the time (with DST already corrected)
			zoneOffset = timeZone.getOffset(time);
			return this;
		}

		/**
		 * Set the offset from UTC in milliseconds
		 * 
		 * @param zoneOffset
		 *            offset from UTC in milliseconds
		 * @return builder instance
		 */
		public Builder zoneOffsetMillis(int zoneOffset) {
			this.zoneOffset = zoneOffset;
			// Setting an explicit offset drops any zone ID, so getZone falls back to the offset
			// and getZoneId reports UNKNOWN.
			zoneId = null;
			return this;
		}

		/**
		 * Set the timezone offset from UTC, which may also be negative
		 * 
		 * @param zoneOffset
		 *            time zone offset from UTC, must be in the DAY unit or less (i.e. MILLISECONDS - DAYS)
		 * @param unit
		 *            time unit corresponding to {@code zoneOffset}
		 * @return builder instance
		 */
		public Builder zoneOffset(int zoneOffset, TimeUnit unit) {
			this.zoneOffset = (int)unit.toMillis(zoneOffset);
			zoneId = null;
			return this;
		}

		/**
		 * 
		 * @param zoneOffset
		 *            ISO8601 (i.e. RFC3339) formatted string for the zone offset. Must begin with a '-', '+' or 'Z'
		 *            with the format HH[:mm], HHmm, or absent (when Z). This format is represented by
		 *            ISO8601TZDateFormat.
		 * @return builder instance
		 */
		public Builder zoneOffset(String zoneOffset) {
			this.zoneOffset = parseIsoOffset(zoneOffset);
			zoneId = null;
			return this;
		}

		/**
		 * @return new IBusTimestamp with the fields set in this builder
		 */
		public IBusTimestamp build() {
			return new IBusTimestamp(this);
		}
	}

	private static int parseIsoOffset(String isoOffset) {
		boolean positiveOffset;
		int offsetMillis;
		try {
			if (isoOffset.equals("Z")) {
				return 0;
			}

			positiveOffset = isoOffset.startsWith("+");
			if (!positiveOffset && !isoOffset.startsWith("-")) {
				throw new IllegalArgumentException(I18N.translate("error.parseOffset",
						"Failed to parse offset string: {0}", isoOffset));
			}

			String offset = isoOffset.substring(1);

			// After the sign, "HH", "HHmm" or "HH:mm" is accepted. For "-05:30" this gives 5 h +
			// 30 min = 19,800,000 ms, negated to -19,800,000 at the end. Text too short for the
			// expected field widths surfaces as IllegalArgumentException through the catch below.
			if (offset.length() == 2) {
				offsetMillis = (int)TimeUnit.HOURS.toMillis(Integer.parseInt(offset));
			} else {
				// First two are hours of offset
				offsetMillis = (int)TimeUnit.HOURS.toMillis(Integer.parseInt(offset.substring(0, 2)));
				if (offset.length() == 4) { // HHmm format
					offsetMillis += TimeUnit.MINUTES.toMillis(Integer.parseInt(offset.substring(2, 4)));
				} else { // HH:mm
					offsetMillis += TimeUnit.MINUTES.toMillis(Integer.parseInt(offset.substring(3, 5)));
				}
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(I18N.translate("error.parseOffset", "Failed to parse offset string: {0}",
					isoOffset), e);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException(I18N.translate("error.parseOffset", "Failed to parse offset string: {0}",
					isoOffset), e);
		}
		return positiveOffset ? offsetMillis : -offsetMillis;
	}

	private static String printIsoOffset(int offsetMillis) {
		if (offsetMillis == 0) {
			return "Z";
		}
		int positivieMillis = Math.abs(offsetMillis);
		long hours = TimeUnit.MILLISECONDS.toHours(positivieMillis);
		// only the minutes within the hour are needed
		long minutes = TimeUnit.MILLISECONDS.toMinutes(positivieMillis) % 60;
		if (hours == 0 && minutes == 0) {
			return "Z";
		}
		String sHours = String.valueOf(hours);
		String sMinutes = String.valueOf(minutes);
		if (sHours.length() == 1) {
			sHours = "0" + sHours;
		}
		if (sMinutes.length() == 1) {
			sMinutes = "0" + sMinutes;
		}
		return (offsetMillis > 0 ? "+" : "-") + sHours + ":" + sMinutes;
	}

	/**
	 * A SimpleDateFormat capable of parsing and formatting ISO8601 (i.e. RFC3339) compliant strings.
	 */
	private static class ISO8601TZDateFormat extends SimpleDateFormat {
		private static final long serialVersionUID = 1L;

		ISO8601TZDateFormat() {
			this(ISO8601_MILLIS);
		}

		ISO8601TZDateFormat(String pattern) {
			// A fixed Locale.US keeps parsing and printing independent of the JVM's default
			// locale.
			super(pattern, Locale.US);
		}

		@Override
		public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			StringBuffer toFix = super.format(date, toAppendTo, pos);
			// turn +0000 into Z and +HHmm into +HH:mm
			if (toFix.toString().endsWith("+0000")) {
				toFix.setLength(toFix.length() - 5);
				toFix.append("Z");
				return toFix;
			}
			return toFix.insert(toFix.length() - 2, ':');
		}

		@Override
		public Date parse(String text, ParsePosition pos) {
			StringBuilder builder = new StringBuilder(text);
			// Rewrites the offset into the +HHmm form that the Z pattern letter parses: "Z"
			// becomes "+0000", "+05:30" becomes "+0530", and a bare "+05" becomes "+0500". Any
			// other ending is passed on unchanged.
			if (text.charAt(text.length() - 1) == 'Z') {
				builder.deleteCharAt(text.length() - 1).append("+0000");
			} else if (text.charAt(text.length() - 3) == ':') {
				builder.deleteCharAt(text.length() - 3);
			} else if (text.charAt(text.length() - 3) == '+' || text.charAt(text.length() - 3) == '-') {
				builder.append("00");
			}
			// otherwise the text is expected to already end in +HHmm
			return super.parse(builder.toString(), pos);
		}
	}

	private static Date parseSilent(DateFormat format, String source) {
		try {
			return format.parse(source);
		} catch (ParseException | IndexOutOfBoundsException e) {
			return null;
		}
	}
}
