package de.prinonex.tuningapp;

/**
 * Turns numbers into Roman numerals.
 */
public class RomanArabicConverter {

    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] NUMERALS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    /**
     * @param number a number from 1 up
     * @return its Roman numeral, for example 14 gives "XIV"
     */
    public static String toRoman(int number) {
        StringBuilder roman = new StringBuilder();
        for (int i = 0; i < VALUES.length; i++) {
            while (number >= VALUES[i]) {
                roman.append(NUMERALS[i]);
                number -= VALUES[i];
            }
        }
        return roman.toString();
    }
}
