package com.mirivo.multirecpos.Printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class ConfiguracionTest {
    @Test
    public void saleNumberUsesTheTwentyFourHourClock() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // An offset that puts the local hour at 15 or 16, past noon.
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            int offset = ((15 - utcHour) % 24 + 24) % 24;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
            String expected, got;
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
        assertTrue(hour > 12);
        return "" + c.get(Calendar.YEAR) + "0" + (c.get(Calendar.MONTH) + 1) + c.get(Calendar.DAY_OF_MONTH)
                + hour + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND);
    }
}
