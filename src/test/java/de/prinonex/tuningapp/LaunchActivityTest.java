/*
 * Drives the splash screen through AppTestBase. Each test sets PedalBox's range, the stored code
 * or the location permission, launches, moves the clock on with idle and checks which screen was
 * started next. Together they cover finding and storing the box, sending a stored code, waiting
 * while the box is away, repeated location requests, the end of checks after the splash screen
 * closes, and demo mode.
 */
package de.prinonex.tuningapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchActivityTest extends AppTestBase {

    @Test
    public void findsTheBoxAndAsksForItsCode() throws Exception {
        assertTrue(launch() instanceof TypeActivity);
        // The scan callback stores the address of the box it finds, so later starts connect to it
        // directly.
        assertEquals(PedalBox.ADDRESS, stored(SPCredentialKey.sDEVICEADDRESS));
        assertTrue(PedalBox.isLinked());
    }

    @Test
    public void sendsTheStoredCodeAndOpensTheMainScreen() throws Exception {
        SPCredentials.setStringForKey(app, SPCredentialKey.sPASSWORD, CODE);
        assertTrue(launch() instanceof MainActivity);
        idle(100);
        assertTrue(PedalBox.codeAccepted());
    }

    @Test
    public void showsTheAlertAndChecksEveryThreeSecondsWhileTheBoxIsAway() throws Exception {
        PedalBox.setInRange(false);
        LaunchActivity launch = startLaunch();
        idle(5000);
        // Five seconds without the box bring no new screen, only the alert.
        assertNull(started());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.launch_device_alert).getVisibility());
        assertEquals(launch.getString(R.string.alertnotconnectedbt), text(launch, R.id.launch_device_alert));

        PedalBox.setInRange(true);
        // Two seconds after the box is back nothing has started yet; one more second, three in
        // all, brings the code screen.
        idle(2000);
        assertNull(started());
        idle(1000);
        assertTrue(started() instanceof TypeActivity);
    }

    @Test
    public void asksAgainWhenLocationIsDeniedUntilDeniedForGood() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertAsksForLocationAgainUntilDeniedForGood();
    }

    @Test
    public void stopsCheckingOnceTheSplashScreenIsClosed() throws Exception {
        PedalBox.setInRange(false);
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        started();
        idle(5000);
        // Once the screen is destroyed, five seconds with the box in range still start nothing.
        launch.pause().stop().destroy();
        PedalBox.setInRange(true);
        idle(5000);
        assertNull(started());
    }

    @Test
    public void demoModeOpensTheMainScreenWithoutABox() throws Exception {
        PedalBox.setInRange(false);
        LaunchActivity launch = startLaunch();
        launch.findViewById(R.id.demoModeButton).performClick();
        MainActivity main = (MainActivity) started();
        assertTrue(SPCredentials.isDemoMode(app));

        ListView menu = main.findViewById(R.id.mainMenuListView);
        // The demo menu has six entries, and the connect entry is the last of them, at index 5.
        assertEquals(6, menu.getAdapter().getCount());
        assertEquals(main.getString(R.string.menuconnect), menu.getAdapter().getItem(5));

        main.findViewById(R.id.sportButton).performClick();
        assertEquals(main.getString(R.string.sportactivemode), text(main, R.id.modeTextView));
        // In demo mode a mode button changes the label without showing any toast.
        assertNull(toast());
    }
}
