/*
 * Checks that Configuracion.GenerarNumVenta builds the sale number from local year, month, day,
 * 24-hour hour, minute and second, each after the year two digits, by moving the default time zone
 * so local time reads 15:05.
 */
package com.mirivo.multirecpos.Printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class ConfiguracionTest {
    @Test
    public void saleNumberIsPaddedOnTheTwentyFourHourClock() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // An offset that puts the local time at 15:05, past noon and with a one-digit minute.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Minutes to add to UTC to reach 15:05, kept in 0..1439 by the double modulo because
            // Java's % can be negative: at 20:30 UTC, 905 - 1230 = -325 becomes 1115, so
            // GMT+18:35.
            int offset = ((15 * 60 + 5 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
            String expected, got;
            // Repeats until the time read after the call matches the one read before it, so both
            // strings fall in the same second.
            do {
                expected = saleNumber(Calendar.getInstance());
                got = new Configuracion().GenerarNumVenta();
            } while (!expected.equals(saleNumber(Calendar.getInstance())));
            assertEquals(expected, got);
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static String saleNumber(Calendar c) {
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Guards that the hour is past noon, where a 12-hour format would differ.
        assertTrue(hour > 12);
        return String.format("%d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), hour, c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }
}
