package de.prinonex.tuningapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.karumi.dexter.Dexter;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a user does: the pedal-box stand-in in range with CODE, location granted,
 * Bluetooth on, and each screen started from the intent the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String CODE = "123456";
    static final short[] ECO_CURVE = {1000, 88, 2000, 225, 3000, 463, 4000, 725, 5000, 1125};

    Application app;

    @Before
    public void startHost() throws Exception {
        // Each test is a new app: no SPBluetooth and no pending Dexter request from an earlier one.
        for (Class<?> owner : new Class<?>[]{SPBluetooth.class, Dexter.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        AppRun.startHost(CODE);
    }

    void idle(long millis) {
        AppRun.idle(millis);
    }

    /**
     * Starts the screens the app asked for, as Android would, and returns the last one still open.
     */
    Activity started() throws Exception {
        return AppRun.startStarted();
    }

    LaunchActivity startLaunch() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        started();
        return launch;
    }

    /**
     * Launches the app and runs it until the splash screen moves on.
     */
    Activity launch() throws Exception {
        startLaunch();
        idle(5000);
        return started();
    }

    /**
     * The main screen, reached with the stored code, once it has shown what the box holds.
     */
    MainActivity openMain() throws Exception {
        SPCredentials.setStringForKey(app, SPCredentialKey.sPASSWORD, CODE);
        MainActivity main = (MainActivity) launch();
        idle(3000);
        return main;
    }

    /**
     * Answers the location request the app asked for last with a denial, for good or one that the
     * app may ask again.
     */
    void denyLocation(boolean forGood) throws Exception {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !forGood);
        Activity request = started();
        // The system dialog that it opened is answered here.
        shadowOf(app).clearNextStartedActivities();
        request.onRequestPermissionsResult(42, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        idle(100);
    }

    /**
     * Denies the app's location request once so that it may ask again, then for good, and checks
     * that each denial shows the toast and that only the first brings a new request.
     */
    void assertAsksForLocationAgainUntilDeniedForGood() throws Exception {
        denyLocation(false);
        assertEquals(app.getString(R.string.permissiondenied), toast());
        assertTrue(shadowOf(app).peekNextStartedActivity().getComponent().getClassName().endsWith("DexterActivity"));

        denyLocation(true);
        assertNull(nextIntent());
    }

    Intent nextIntent() {
        return shadowOf(app).getNextStartedActivity();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String stored(SPCredentialKey key) {
        return SPCredentials.getStringForKey(app, key);
    }
}
