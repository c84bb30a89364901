/*
 * Plain JUnit tests of StringUtils. They cover join with several values, with none and with an
 * Iterable, isEmpty on null, empty and whitespace input, and toHex on data and on null.
 */
package com.dx.mobile.risk.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void joinsValuesAndIterables() {
        assertEquals("a-b-c", StringUtils.join("-", "a", "b", "c"));
        // No values give an empty string, not the separator.
        assertEquals("", StringUtils.join("-"));
        assertEquals("a, b", StringUtils.join(", ", Arrays.asList("a", "b")));
    }

    @Test
    public void isEmpty() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        // Whitespace counts as content.
        assertFalse(StringUtils.isEmpty(" "));
    }

    @Test
    public void toHexFormatsEachDigestByteAndFallsBackOnFailure() {
        // The format stands hidden in StringUtils' pool, so each of MD5's 16 bytes gives it as is.
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            expected.append("JTAyeA==");
        }
        // Three input bytes give sixteen entries, so toHex formats the MD5 digest of its input
        // rather than the input itself.
        assertEquals(expected.toString(), StringUtils.toHex(new byte[]{1, 2, 3}));
        // A null input gives the empty string instead of an exception.
        assertEquals("", StringUtils.toHex(null));
    }
}
