/*
 * Checks TimerActivity's list of stored curves. Before each test, two curves and a last-used index
 * of 1 are stored, and the main screen's edit button opens the list. choose taps a row's number
 * and presses one button of the dialog that opens. In these tests, the neutral button deletes the
 * curve, the negative one opens the editor and the positive one activates the curve on the
 * simulated pedal box.
 */
package de.prinonex.tuningapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TimerActivityTest extends AppTestBase {

    private MainActivity main;
    private TimerActivity timer;
    private RecyclerView grid;

    @Before
    public void openCurveList() throws Exception {
        SPCredentials.setStringForKey(app, SPCredentialKey.aSAVEARRAY, "[[0,10,30,50,70,100],[0,20,40,60,80,100]]");
        SPCredentials.setIntForKey(app, SPCredentialKey.iLASTINDIVIDUALINDEX, 1);
        main = openMain();
        main.findViewById(R.id.editButtonOpen).performClick();
        timer = (TimerActivity) started();
        idle(100);
        grid = timer.findViewById(R.id.individualRecyclerView);
    }

    private void choose(int position, int button) {
        // The latest dialog is the one this tap opened, so the button pressed belongs to that row.
        grid.getChildAt(position).findViewById(R.id.rowIndividualText).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(100);
    }

    @Test
    public void listsTheCurvesAndAddsOne() {
        assertEquals(2, grid.getChildCount());
        for (int position = 0; position < 2; position++) {
            TextView number = grid.getChildAt(position).findViewById(R.id.rowIndividualText);
            assertEquals(String.valueOf(position + 1), number.getText().toString());
        }
        // Row 1 is drawn from the filled red drawable because the stored last index is 1.
        int active = shadowOf(grid.getChildAt(1).findViewById(R.id.rowBackgroundView).getBackground()).getCreatedFromResId();
        assertEquals(R.drawable.button_filled_red_not_so_round, active);

        timer.findViewById(R.id.addModeButton).performClick();
        Intent add = nextIntent();
        assertEquals(SetTimerActivity.class.getName(), add.getComponent().getClassName());
        // Adding opens the editor with -1, that is, a new curve and no stored one.
        assertEquals(-1, add.getIntExtra("currentItemIndex", 0));
    }

    @Test
    public void deletesOrEditsACurve() {
        choose(0, DialogInterface.BUTTON_NEUTRAL);
        // Deleting row 0 leaves only the second curve, both in storage and in the list.
        assertEquals("[[0,20,40,60,80,100]]", stored(SPCredentialKey.aSAVEARRAY));
        assertEquals(1, grid.getChildCount());

        choose(0, DialogInterface.BUTTON_NEGATIVE);
        Intent edit = nextIntent();
        assertEquals(SetTimerActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(0, edit.getIntExtra("currentItemIndex", -1));
    }

    @Test
    public void activatesACurveOnTheBox() {
        choose(0, DialogInterface.BUTTON_POSITIVE);
        // The expected pairs are the points after the first, each taken times 11.25 with the
        // fraction dropped (10 gives 112, 30 gives 337, 100 gives 1125), and paired with 1000 to
        // 5000. Ten shorts fill the box's 20 curve bytes.
        short[] pairs = {1000, 112, 2000, 337, 3000, 562, 4000, 787, 5000, 1125};
        assertArrayEquals(pairs, PedalBox.curve());
        // Right after the click the box still reports mode 1; only after 250 ms more does it reach
        // mode 3 and the list closes.
        assertEquals(1, PedalBox.mode());
        idle(250);
        assertEquals(3, PedalBox.mode());
        assertTrue(timer.isFinishing());
        assertEquals("individual", stored(SPCredentialKey.sLASTMODE));
        assertEquals("[1000,112,2000,337,3000,562,4000,787,5000,1125]", stored(SPCredentialKey.aLASTINDIVIDUALMODE));
        assertEquals(0, SPCredentials.getIntForKey(app, SPCredentialKey.iLASTINDIVIDUALINDEX));
    }

    @Test
    public void activatingWithoutLinkIsRefused() {
        // Without a link, activation is refused with a toast, and the stored index keeps its
        // earlier 1.
        SPBluetooth.INSTANCE(timer).disconnectBTLEDevice();
        choose(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(timer.getString(R.string.alertnotconnectedbt), toast());
        assertEquals(1, SPCredentials.getIntForKey(app, SPCredentialKey.iLASTINDIVIDUALINDEX));
    }
}
