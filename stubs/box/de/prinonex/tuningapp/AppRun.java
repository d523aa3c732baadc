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
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws ClassNotFoundException {
        startHost("123456");
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Activity screen = startStarted();
        for (int second = 0; second < 30 && screen == null; second++) {
            idle(1000);
            screen = startStarted();
        }
        System.out.println("Screen reached: " + (screen == null ? "LaunchActivity" : screen.getClass().getSimpleName()));
    }

    /**
     * The host as a user has it: the pedal box in range with the given code, location granted,
     * Bluetooth on.
     */
    static void startHost(String code) {
        // Animations run with the clock instead of pushing it on to their end.
        ShadowChoreographer.setPaused(true);
        PedalBox.reset();
        PedalBox.setCode(code);
        PedalBox.setInRange(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Lets the given time pass on the main looper in steps of 10 ms, so that what a task posts runs
     * soon after it, as on a device, and not after everything else due in that time.
     */
    static void idle(long millis) {
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
        }
    }

    /**
     * Starts the app's activities asked for since the last call, in order, as Android would.
     *
     * @return the last of them that stays open, or null
     */
    @SuppressWarnings("unchecked")
    static Activity startStarted() throws ClassNotFoundException {
        Activity open = null;
        LinkedList<Intent> intents = new LinkedList<>();
        do {
            // Robolectric hands out the latest first.
            LinkedList<Intent> latest = new LinkedList<>();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                latest.addFirst(intent);
            }
            intents.addAll(latest);
            Intent intent = intents.poll();
            if (intent != null && intent.getComponent() != null) {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                Activity started = Robolectric.buildActivity(type, intent).setup().get();
                open = started.isFinishing() ? open : started;
            }
        } while (!intents.isEmpty());
        return open;
    }
}
