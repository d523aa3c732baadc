/*
 * Checks the code entry screen that launch() opens. enter types a code, presses the button and
 * waits 100 ms for the box to answer. The tests cover a right code written with separators, a
 * wrong code, a box that never answers within 3 s, input with fewer than six digits, and a link
 * lost before or during entry, which sends the user back to the launch screen.
 */
package de.prinonex.tuningapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;

public class TypeActivityTest extends AppTestBase {

    private TypeActivity type;

    @Before
    public void openCodeEntry() throws Exception {
        type = (TypeActivity) launch();
    }

    private void enter(String code) {
        ((EditText) type.findViewById(R.id.loginCodeEditText)).setText(code);
        type.findViewById(R.id.loginTypeButton).performClick();
        idle(100);
    }

    @Test
    public void rightCodeIsStoredAndOpensTheMainScreen() throws Exception {
        // Separators are dropped, so this matches CODE, which is stored before MainActivity
        // starts.
        enter("12 34-56");
        assertEquals(CODE, stored(SPCredentialKey.sPASSWORD));
        assertTrue(started() instanceof MainActivity);
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        enter("654321");
        assertEquals(type.getString(R.string.wrongpassword), toast());
        assertNull(stored(SPCredentialKey.sPASSWORD));
        assertNull(started());
    }

    @Test
    public void noAnswerWithinThreeSecondsIsADeviceError() {
        // A silent box takes the code but never notifies, so no toast appears at first; the device
        // error comes only after 3000 ms.
        PedalBox.setSilent(true);
        enter(CODE);
        assertNull(toast());
        idle(3000);
        assertEquals(type.getString(R.string.deviceerror), toast());
    }

    @Test
    public void fewerThanSixDigitsSendNothing() throws Exception {
        // The letter leaves only five digits, so no code is sent: the box never accepts one, and
        // even after 3 s there is neither a toast nor a new screen.
        enter("12345a");
        idle(3000);
        assertNull(toast());
        assertFalse(PedalBox.codeAccepted());
        assertNull(started());
    }

    @Test
    public void lostLinkGoesBackToLaunch() throws Exception {
        // Taking the box out of range drops the open link, and that alone, with no input, sends
        // the user back to launch.
        PedalBox.setInRange(false);
        idle(100);
        assertEquals(type.getString(R.string.alertnotconnectedbt), toast());
        assertTrue(type.isFinishing());
        assertTrue(started() instanceof LaunchActivity);
    }

    @Test
    public void codeWithoutLinkGoesBackToLaunch() throws Exception {
        SPBluetooth.INSTANCE(type).disconnectBTLEDevice();
        enter(CODE);
        assertEquals(type.getString(R.string.alertnotconnectedbt), toast());
        assertTrue(type.isFinishing());
    }
}
