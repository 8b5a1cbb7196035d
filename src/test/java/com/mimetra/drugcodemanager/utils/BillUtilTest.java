package com.mimetra.drugcodemanager.utils;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BillUtilTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void aBillMadeJustAfterMidnightIsDatedHourZero() {
        // A zone in which it is now a quarter past midnight.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int offset = 15 - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "just-after-midnight"));
        assertEquals("00", BillUtil.getStandardTime().substring(11, 13));
    }

    @Test
    public void aGeneratedBillNumberIsTheSecondAndTwoMoreDigits() {
        // One number in ten has a random part under 10; two hundred numbers meet one.
        for (int i = 0; i < 200; i++) {
            String number = BillUtil.getBillNumber();
            assertTrue(number, number.matches("\\d{16}"));
        }
    }
}
