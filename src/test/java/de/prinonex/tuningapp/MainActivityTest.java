/*
 * Drives MainActivity's menu list by clicking entries by position, then checks what each entry
 * left behind: the stored password and device address, the code held by the simulated pedal box,
 * the toast shown and the intents started. As these tests use them, entry 0 disconnects, 1 opens
 * the set-password dialog, 2 and 4 open web pages, 3 offers a mail and 5 connects from demo mode.
 * Each test opens its own main screen through the base class, and the two helpers keep no state of
 * their own.
 */
package de.prinonex.tuningapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    private void menu(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.mainMenuListView);
        // performItemClick hands the list's listener the view, position and id it is given, so a
        // row view built fresh by the adapter is passed as the clicked view, with an id of 0.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private void setPassword(MainActivity main, String password) {
        menu(main, 1);
        // The latest dialog is the one that entry 1 opened just before.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.setCodeEditText)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait lets the work started by the confirm click finish before the test reads the box
        // and the stored values.
        idle(100);
    }

    @Test
    public void disconnectForgetsTheBox() throws Exception {
        MainActivity main = openMain();
        menu(main, 0);
        assertNull(stored(SPCredentialKey.sPASSWORD));
        assertNull(stored(SPCredentialKey.sDEVICEADDRESS));
        assertTrue(started() instanceof LaunchActivity);
    }

    @Test
    public void disconnectWithoutLinkKeepsTheBox() throws Exception {
        MainActivity main = openMain();
        // The link is dropped first, so entry 0 finds no connection: only the not-connected toast
        // appears, and both stored values survive.
        SPBluetooth.INSTANCE(main).disconnectBTLEDevice();
        menu(main, 0);
        assertEquals(main.getString(R.string.alertnotconnectedbt), toast());
        assertEquals(CODE, stored(SPCredentialKey.sPASSWORD));
        assertEquals(PedalBox.ADDRESS, stored(SPCredentialKey.sDEVICEADDRESS));
    }

    @Test
    public void setPasswordSendsSixDigitsToTheBox() throws Exception {
        MainActivity main = openMain();
        // Spaces and the dash are dropped, which leaves exactly six digits, 654321; these reach
        // both the box and storage.
        setPassword(main, "65 43-21");
        assertEquals("654321", PedalBox.code());
        assertEquals("654321", stored(SPCredentialKey.sPASSWORD));
        assertEquals(main.getString(R.string.setpasswordsucceeded), toast());
    }

    @Test
    public void setPasswordRefusesAnyOtherLength() throws Exception {
        MainActivity main = openMain();
        // Seven digits are refused with the setpasswordtoshort message, so neither the box's code
        // nor the stored one moves from CODE.
        setPassword(main, "1234567");
        assertEquals(main.getString(R.string.setpasswordtoshort), toast());
        assertEquals(CODE, PedalBox.code());
        assertEquals(CODE, stored(SPCredentialKey.sPASSWORD));
    }

    @Test
    public void shopAndImprintOpenTheirAddresses() throws Exception {
        MainActivity main = openMain();
        menu(main, 2);
        // Each intent is taken right after its own click, so the shop and imprint intents cannot
        // be mixed up.
        Intent shop = nextIntent();
        menu(main, 4);
        Intent imprint = nextIntent();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://www.vendor.example", shop.getDataString());
        assertEquals(Intent.ACTION_VIEW, imprint.getAction());
        assertEquals("http://www.vendor.example/chiptuning/impressum", imprint.getDataString());
    }

    @Test
    public void contactOffersAMailToTheVendor() throws Exception {
        MainActivity main = openMain();
        menu(main, 3);
        Intent chooser = nextIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"info@vendor.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void connectFromDemoModeGoesToLaunch() throws Exception {
        // With the box out of range, the demo mode button leads to MainActivity; entry 5 then
        // finishes it and returns to LaunchActivity.
        PedalBox.setInRange(false);
        startLaunch().findViewById(R.id.demoModeButton).performClick();
        MainActivity main = (MainActivity) started();
        menu(main, 5);
        assertTrue(main.isFinishing());
        assertTrue(started() instanceof LaunchActivity);
    }
}
