/*
 * Checks that formatDistance shows meters as kilometers cut, not rounded, to two decimals (1239
 * gives 1.23 km, not 1.24), and that 12345678 gives whole kilometers with no decimals.
 */
package com.raltatro.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DistanceFormatterTest {

    @Test
    public void metersAreShownAsKilometersTruncatedToTwoDecimals() {
        assertEquals("1.23 km", DistanceFormatter.formatDistance(1239));
        assertEquals("0.05 km", DistanceFormatter.formatDistance(50));
        assertEquals("2.00 km", DistanceFormatter.formatDistance(2000));
        assertEquals("12345 km", DistanceFormatter.formatDistance(12345678));
    }
}
