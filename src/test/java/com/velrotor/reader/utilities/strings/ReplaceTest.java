package com.velrotor.reader.utilities.strings;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplaceTest {

    @Test
    public void fillsEveryPlaceholderOfAUrlTemplate() {
        final String url = Replace.from("http://localhost/{PLATFORM}/{CUSTOMER}/{VERSION}?w={WIDTH_PX}&c={CUSTOMER}")
                .put("CUSTOMER", "north")
                .put("VERSION", "1.0")
                .put("PLATFORM", "android")
                .put("WIDTH_PX", 1080)
                .format().toString();

        assertEquals("http://localhost/android/north/1.0?w=1080&c=north", url);
    }

    @Test
    public void leavesUnknownPlaceholdersAndDoesNotRefillValues() {
        final String text = Replace.from("{A}-{B}-{UNKNOWN}")
                .put("A", "{B}")
                .put("B", null)
                .format().toString();

        assertEquals("{B}--{UNKNOWN}", text);
    }
}
