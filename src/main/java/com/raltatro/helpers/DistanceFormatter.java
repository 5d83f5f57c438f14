/*
 * Formats a distance given in metres as kilometres with two decimals, or as whole kilometres once
 * the integer part has more than four digits.
 */
package com.raltatro.helpers;

public class DistanceFormatter {

    public static String formatDistance(double distance) {
        int integer = (int) distance/1000;
        int remain = (int) (distance % 1000) / 10;
        String beforeZero = "";
        String afterZero = "";
        if (remain < 10) {
            beforeZero = "0";
        }
        if (remain == 0 && beforeZero.equals("")) {
            afterZero = "0";
        }
        // Example: 1234 gives 1 and remain 23, so "1.23 km". 1050 gives remain 5, padded to "1.05
        // km". 1000 gives remain 0, which becomes "1.00 km".
        return String.valueOf(integer).length() > 4 ? integer + " km" : integer + "." + beforeZero + remain + afterZero + " km";
    }

}
