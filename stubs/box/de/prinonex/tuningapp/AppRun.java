// Starts the app the way a user does, under Robolectric, its host here (stubs/box): the pedal-box
// stand-in in range with a code, location granted, Bluetooth on, LaunchActivity launched; the main
// looper runs until the splash screen moves on, and the screen reached is printed. Run it with
// `mvn -q test -Dtest=AppRun`; the normal test run leaves it out.
package de.prinonex.tuningapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws ClassNotFoundException {
        PedalBox.reset();
        PedalBox.setCode("123456");
        PedalBox.setInRange(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        Activity screen = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        for (int second = 0; second < 30 && screen instanceof LaunchActivity; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Activity started = startNext(screen);
            if (started != null && !started.isFinishing()) {
                screen = started;
            }
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
    }

    /**
     * Starts the activity the given one asked for last, as Android would, or returns null.
     */
    @SuppressWarnings("unchecked")
    static Activity startNext(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
