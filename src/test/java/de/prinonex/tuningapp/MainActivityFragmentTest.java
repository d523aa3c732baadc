/*
 * Tests the main screen against PedalBox. openMain(mode, limit, curve) sets the box before launch,
 * so the reads made at start return those values. Tests then click buttons or start new reads,
 * advance the clock with idle, and check the box's mode and limit and the screen. The timings show
 * a change reaching the box in steps about one second apart: the limit first, then a curve, then
 * the mode.
 */
package de.prinonex.tuningapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.SeekBar;

import org.junit.Test;

public class MainActivityFragmentTest extends AppTestBase {

    private static final short[] CURVE = {1000, 112, 2000, 337, 3000, 562, 4000, 787, 5000, 1125};

    private MainActivity main;

    /**
     * Keeps the opened screen in main, which click, mode and background use.
     */
    private MainActivity openMain(int mode, float limit, short... curve) throws Exception {
        PedalBox.setState(mode, limit, curve);
        return main = openMain();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private String mode() {
        return text(main, R.id.modeTextView);
    }

    /**
     * The limit is read as a float, so it is compared within 1e-6.
     */
    private void assertBox(int mode, float limit) {
        assertEquals(mode, PedalBox.mode());
        assertEquals(limit, PedalBox.limit(), 1e-6);
    }

    private int background(int id) {
        return ((ColorDrawable) main.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void showsTheModeTheBoxHolds() throws Exception {
        openMain(2, 1f);
        assertEquals(main.getString(R.string.sportactivemode), mode());
    }

    @Test
    public void tellsEcoFromIndividualByTheCurveReadBack() throws Exception {
        // Mode 3 alone doesn't pick the label: with ECO_CURVE it reads eco, and after another
        // curve is read back it reads individual.
        openMain(3, 1f, ECO_CURVE);
        assertEquals(main.getString(R.string.ecoactivemode), mode());

        PedalBox.setState(3, 1f, CURVE);
        SPBluetooth.INSTANCE(main).getCustomCurve();
        idle(100);
        assertEquals(main.getString(R.string.individualactivemode), mode());
    }

    @Test
    public void sortsALimitInModeZeroIntoTheftValetOrSafety() throws Exception {
        // In mode 0 the limit decides the state: 0 gives theft, 0.3 gives valet with the 30 button
        // highlighted, and 0.75 gives safety. That value appears as 75%, because Math.round(0.75 *
        // 100) is 75.
        openMain(0, 0f);
        assertTrue(SPCredentials.getBoolForKey(main, SPCredentialKey.bLASTTHEFT));
        assertEquals(main.getString(R.string.active), text(main, R.id.theftButton));

        PedalBox.setState(0, 0.3f);
        SPBluetooth.INSTANCE(main).getLimitValue();
        idle(100);
        assertTrue(SPCredentials.getBoolForKey(main, SPCredentialKey.bLASTVALET));
        assertEquals(ContextCompat.getColor(main, R.color.colorAccent), background(R.id.valetButton30));

        PedalBox.setState(0, 0.75f);
        SPBluetooth.INSTANCE(main).getLimitValue();
        idle(100);
        assertTrue(SPCredentials.getBoolForKey(main, SPCredentialKey.bLASTSAFETY));
        assertEquals(main.getString(R.string.safetymaximum) + ": 75%", text(main, R.id.safetyButtonSeekBarText));

        // Leaving mode 0 clears the stored safety flag, even though the limit stays 0.75.
        PedalBox.setState(1, 0.75f);
        SPBluetooth.INSTANCE(main).getModeValue();
        SPBluetooth.INSTANCE(main).getLimitValue();
        idle(100);
        assertFalse(SPCredentials.getBoolForKey(main, SPCredentialKey.bLASTSAFETY));
        assertEquals(main.getString(R.string.noactivemode), mode());
    }

    @Test
    public void powerButtonResetsTheLimitThenTurnsOff() throws Exception {
        openMain(2, 0.5f);
        click(R.id.toolbarPowerButton);
        idle(100);
        // Within 100 ms only the limit is back at 1; the mode turns to 1 a second later.
        assertBox(2, 1f);
        idle(1000);
        assertBox(1, 1f);
        assertEquals(main.getString(R.string.noactivemode), mode());
    }

    @Test
    public void ecoSendsLimitCurveAndModeOneSecondApart() throws Exception {
        openMain(1, 0.5f);
        click(R.id.ecoButton);
        idle(100);
        // The limit is written first, the curve one second later, and mode 3 one second after
        // that.
        assertBox(1, 1f);
        idle(1000);
        assertArrayEquals(ECO_CURVE, PedalBox.curve());
        assertBox(1, 1f);
        idle(1000);
        assertBox(3, 1f);
        assertEquals(main.getString(R.string.ecoactivemode), mode());
    }

    @Test
    public void sportLiftsTheLimitAndSetsModeTwo() throws Exception {
        openMain(0, 0.3f);
        click(R.id.sportButton);
        idle(100);
        assertBox(2, 1f);
        assertEquals(main.getString(R.string.sportactivemode), mode());
    }

    @Test
    public void individualSendsTheLastCurve() throws Exception {
        openMain(1, 0.5f);
        // The stored curve matches CURVE, and 2100 ms covers both one-second steps before mode 3.
        SPCredentials.setStringForKey(main, SPCredentialKey.aLASTINDIVIDUALMODE, "[1000,112,2000,337,3000,562,4000,787,5000,1125]");
        click(R.id.individualButton);
        idle(2100);
        assertBox(3, 1f);
        assertArrayEquals(CURVE, PedalBox.curve());
        assertEquals(main.getString(R.string.individualactivemode), mode());
    }

    @Test
    public void individualWithoutACurveAndEditOpenTheCurveList() throws Exception {
        openMain(1, 1f);
        click(R.id.individualButton);
        // Without a stored curve, both the individual button and edit open the curve list.
        assertTrue(started() instanceof TimerActivity);
        click(R.id.editButtonOpen);
        assertTrue(started() instanceof TimerActivity);
    }

    @Test
    public void safetyLimitsToTheSeekBarWhileOn() throws Exception {
        openMain(1, 1f);
        SeekBar seekBar = main.findViewById(R.id.safetyButtonSeekBar);
        // The seek bar only writes while safety is on. These values map as progress plus 50
        // percent: 25 gives 0.75, 30 gives 0.8 and 40 gives 0.9.
        seekBar.setProgress(25);
        assertBox(1, 1f);

        click(R.id.safetyButton);
        idle(100);
        assertBox(1, 0.75f);
        idle(1000);
        assertBox(0, 0.75f);
        assertEquals(main.getString(R.string.active), text(main, R.id.safetyButton));

        // While safety is on, moving the bar writes the new limit within 100 ms.
        seekBar.setProgress(30);
        idle(100);
        assertBox(0, 0.8f);

        click(R.id.safetyButton);
        idle(1100);
        assertBox(1, 1f);

        // Progress set while safety is off takes effect when safety is turned on.
        seekBar.setProgress(40);
        click(R.id.safetyButton);
        idle(100);
        assertBox(1, 0.9f);
    }

    @Test
    public void theftProtectionStopsThePedal() throws Exception {
        openMain(1, 1f);
        click(R.id.theftButton);
        idle(1100);
        assertBox(0, 0f);
        assertEquals(main.getString(R.string.active), text(main, R.id.theftButton));

        click(R.id.theftButton);
        idle(1100);
        assertBox(1, 1f);
    }

    @Test
    public void valetLimitsToThePressedValue() throws Exception {
        openMain(1, 1f);
        click(R.id.valetButton30);
        idle(1100);
        assertBox(0, 0.3f);
        assertEquals(ContextCompat.getColor(main, R.color.colorAccent), background(R.id.valetButton30));
        // The pressed valet value is stored as a percentage, 30, not as 0.3.
        assertEquals(30, SPCredentials.getIntForKey(main, SPCredentialKey.iLASTVALETVALUE));
    }

    @Test
    public void asksForLocationAgainUntilDeniedForGood() throws Exception {
        SPCredentials.setStringForKey(app, SPCredentialKey.sPASSWORD, CODE);
        startLaunch();
        // Location is denied after the splash screen has started, so it is the main screen that
        // asks.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        idle(5000);
        assertTrue(started() instanceof MainActivity);
        assertAsksForLocationAgainUntilDeniedForGood();
    }

    @Test
    public void lostLinkGoesBackToLaunch() throws Exception {
        openMain(1, 1f);
        // Losing the link shows the toast and returns to the splash screen within 100 ms.
        PedalBox.setInRange(false);
        idle(100);
        assertEquals(main.getString(R.string.alertnotconnectedbt), toast());
        assertTrue(started() instanceof LaunchActivity);
    }

    @Test
    public void buttonsWithoutLinkGoBackToLaunch() throws Exception {
        openMain(1, 0.5f);
        // With the link dropped, eco writes nothing to the box, which keeps 1 and 0.5. The screen
        // closes, and the stored last mode becomes "off".
        SPBluetooth.INSTANCE(main).disconnectBTLEDevice();
        click(R.id.ecoButton);
        idle(2100);
        assertEquals(main.getString(R.string.alertnotconnectedbt), toast());
        assertTrue(main.isFinishing());
        assertBox(1, 0.5f);
        assertEquals("off", stored(SPCredentialKey.sLASTMODE));
    }
}
