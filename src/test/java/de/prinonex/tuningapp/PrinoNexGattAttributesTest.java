/*
 * Checks that lookup names a known UUID and returns the given default for one it has no name for.
 * The match is case-sensitive, so an upper-cased known UUID also gets the default.
 */
package de.prinonex.tuningapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrinoNexGattAttributesTest {

    @Test
    public void namesKnownUuidsAndFallsBackForOthers() {
        assertEquals("Pedal Level", PrinoNexGattAttributes.lookup(PrinoNexGattAttributes.GP_LEVEL, "Unknown"));
        assertEquals("Unknown", PrinoNexGattAttributes.lookup(PrinoNexGattAttributes.GP_CUSTOM_CURVE, "Unknown"));
        assertEquals("Unknown", PrinoNexGattAttributes.lookup(PrinoNexGattAttributes.GP_LEVEL.toUpperCase(), "Unknown"));
    }
}
