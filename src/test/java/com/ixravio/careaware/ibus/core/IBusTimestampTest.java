/*
 * Tests a timestamp that holds epoch milliseconds together with an origin zone offset and, where
 * known, a zone id, so that the original local time can be printed back through toOriginIso8601.
 * The tests cover parsing of several ISO 8601 forms, building from a Calendar or from the clock,
 * the builder's offset rules, and the inputs that are refused with IllegalArgumentException.
 */
package com.ixravio.careaware.ibus.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class IBusTimestampTest {

    /**
     * 2020-01-02T03:04:05 at minus five hours is this UTC instant, so a string parsed at that
     * offset must reach it.
     */
    private static final long T = Instant.parse("2020-01-02T08:04:05Z").toEpochMilli();

    @Test
    void keepsTheOriginOffsetOfAnIsoString() {
        IBusTimestamp ts = IBusTimestamp.fromIso8601Time("2020-01-02T03:04:05-05:00");

        // Output keeps the parsed -05:00 rather than converting to UTC, and adds milliseconds.
        assertEquals("2020-01-02T03:04:05.000-05:00", ts.toOriginIso8601());
        assertEquals(T, ts.getTimeMillis());
        assertEquals(-TimeUnit.HOURS.toMillis(5), ts.getZoneOffsetMillis());
        // A string carries an offset but no region, so the zone id is the UNKNOWN_TIMEZONE marker.
        assertEquals(IBusTimestamp.UNKNOWN_TIMEZONE, ts.getZoneId());
    }

    @Test
    void parsesEveryDocumentedForm() {
        long t = Instant.parse("2020-01-02T03:04:00Z").toEpochMilli();
        // Every form names the same instant, 03:04 UTC, written at its own offset: 08:34+0530 is
        // 330 minutes ahead, and 22:04 on the previous day at -05 is 300 minutes behind. A form
        // without any offset is read as UTC with offset 0.
        Object[][] formsAndOffsetMinutes = { { "2020-01-02T03:04", 0 }, { "2020-01-02T03:04Z", 0 },
            { "2020-01-02T08:34+0530", 330 }, { "2020-01-02T08:34+05:30", 330 }, { "2020-01-02T03:04:00Z", 0 },
            { "2020-01-02T08:34:00+0530", 330 }, { "2020-01-02T08:34:00.000+05:30", 330 }, { "2020-01-01T22:04-05", -300 } };
        for (Object[] form : formsAndOffsetMinutes) {
            IBusTimestamp ts = IBusTimestamp.fromIso8601Time((String) form[0]);
            assertEquals(t, ts.getTimeMillis(), (String) form[0]);
            // The Integer is unboxed and widened to long so that assertEquals compares it with the
            // long offset.
            assertEquals((long) (int) form[1], ts.getZoneOffset(TimeUnit.MINUTES), (String) form[0]);
        }
    }

    @Test
    void zeroOffsetIsStoredAsUtc() {
        IBusTimestamp z = IBusTimestamp.fromIso8601Time("2020-01-02T03:04:05Z");

        // A zero offset, written as Z or +00:00, is stored with zone id UTC, which is why both
        // strings parse to equal values and print with Z.
        assertEquals("UTC", z.getZoneId());
        assertEquals(z, IBusTimestamp.fromIso8601Time("2020-01-02T03:04:05+00:00"));
        assertEquals("2020-01-02T03:04:05.000Z", z.toOriginIso8601());
    }

    @Test
    void badStringsAreRefused() {
        // A plain word, a date without a time, and slashes in place of dashes all fail.
        for (String bad : new String[] { "yesterday", "2020-01-02", "2020/01/02T03:04:05Z" }) {
            assertThrows(IllegalArgumentException.class, () -> IBusTimestamp.fromIso8601Time(bad), bad);
        }
    }

    @Test
    void nowUsesTheDefaultZone() {
        long before = System.currentTimeMillis();
        IBusTimestamp ts = IBusTimestamp.now();

        // now reads the clock between the two reads in this test, so its value lies between them.
        assertTrue(ts.getTimeMillis() >= before && ts.getTimeMillis() <= System.currentTimeMillis());
        assertEquals(TimeZone.getDefault().getID(), ts.getZoneId());
    }

    @Test
    void calendarZoneAndDaylightSavingAreKept() {
        // Chicago in July is on daylight time, five hours behind UTC, so 12:00Z must print as
        // 07:00-05:00.
        Calendar summer = Calendar.getInstance(TimeZone.getTimeZone("America/Chicago"));
        summer.setTimeInMillis(Instant.parse("2020-07-01T12:00:00Z").toEpochMilli());

        IBusTimestamp ts = IBusTimestamp.fromCalendar(summer);

        assertEquals("America/Chicago", ts.getZoneId());
        assertEquals("2020-07-01T07:00:00.000-05:00", ts.toOriginIso8601());
        // Same instant and offset, but with the named zone replaced by a bare offset, is not
        // equal, so equality looks at more than instant and offset.
        assertNotEquals(ts, new IBusTimestamp.Builder(ts).zoneOffset("-05:00").build());
    }

    @Test
    void builderTakesIsoOffsets() {
        // Epoch 0 at +05:30 prints as 05:30 local time on 1970-01-01.
        IBusTimestamp ts = IBusTimestamp.builder().timeMillis(0).zoneOffset("+05:30").build();

        assertEquals("1970-01-01T05:30:00.000+05:30", ts.toOriginIso8601());
        assertEquals(330, ts.getZoneOffset(TimeUnit.MINUTES));
    }

    @Test
    void builderRefusesMissingOrInvalidParts() {
        // Passing a TimeZone to zone() here is refused at that call itself, before build.
        assertThrows(IllegalArgumentException.class, () -> IBusTimestamp.builder().zone(TimeZone.getDefault()));
        // Z is not accepted as an offset string, a time with no offset fails at build, and 24
        // hours is refused as out of range.
        assertThrows(IllegalArgumentException.class, () -> IBusTimestamp.builder().zoneOffset("Z").build());
        assertThrows(IllegalArgumentException.class, () -> IBusTimestamp.builder().timeMillis(0).build());
        assertThrows(IllegalArgumentException.class,
            () -> IBusTimestamp.builder().timeMillis(0).zoneOffset(24, TimeUnit.HOURS).build());
        // Offset strings need a sign, two-digit hours and digits only.
        for (String bad : new String[] { "05:00", "+5", "+ab:00" }) {
            assertThrows(IllegalArgumentException.class, () -> IBusTimestamp.builder().zoneOffset(bad), bad);
        }
    }
}
