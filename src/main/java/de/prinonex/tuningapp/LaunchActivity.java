/*
 * Splash screen that asks for the fine location permission, then runs a circular progress
 * animation in a loop that polls the Bluetooth link and sends the user on once a device is
 * connected. After the grant, startAnimation fills the ring and schedules animationRunnable on the
 * main-looper handler. Each pass either restarts the animation with shorter timing or opens
 * TypeActivity or MainActivity and finishes. The demo button sets mStartedDemoMode so a pending
 * pass does nothing, and onDestroy drops queued passes. Flags stored in SPCredentials (demo mode,
 * BLE start, password) tell the next screens which path was taken.
 */
package de.prinonex.tuningapp;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class LaunchActivity extends AppCompatActivity {

    /**
     * Ring that fills from 0 to 100 during each polling pass; it is placed and rotated once in
     * setProgressViewPosition.
     */
    private CircularProgressBar progressView;
    /**
     * Bound to the main looper so the delayed passes and their restarts run on the UI thread,
     * where they touch views and start activities; onDestroy clears every callback on it.
     */
    private Handler animationHandler;
    /**
     * Set only by startDemoMode; once true, any pass already posted returns without touching the
     * screen or opening another activity.
     */
    private Boolean mStartedDemoMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Crash registration runs before the layout is set, and again on each onResume.
        checkForCrashes();

        setContentView(R.layout.activity_launch);
        this.progressView = findViewById(R.id.progressView);

        // Must run after progressView is looked up, since it moves that view.
        this.setProgressViewPosition();

        // Created before requestPermission, because a grant calls startAnimation, which posts to
        // this handler.
        this.animationHandler = new Handler(Looper.getMainLooper());

        View demoModeButton = this.findViewById(R.id.demoModeButton);
        demoModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LaunchActivity.this.startDemoMode();
            }
        });

        // The polling loop starts only from the grant callback, so until then the screen shows
        // just the ring and the demo button.
        this.requestPermission();

        this.checkForUpdates();

    }

    @Override
    protected void onResume() {

        super.onResume();

        this.checkForCrashes();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The update manager is unregistered on pause as well as on destroy.
        this.unregisterManagers();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Ends the check loop, so a closed splash screen opens no screen later.
        this.animationHandler.removeCallbacksAndMessages(null);

        this.unregisterManagers();
    }


    // -----------------------------------------------------------------------------------------------------------------
    //  Create and display Alert Dialog with the detected crashes
    // -----------------------------------------------------------------------------------------------------------------

    private void checkForCrashes() {

        CrashManager.register(this);
    }

    private void checkForUpdates() {

    }
    // -----------------------------------------------------------------------------------------------------------------
    //  Unregister the managers
    // -----------------------------------------------------------------------------------------------------------------

    private void unregisterManagers() {

        UpdateManager.unregister();

    }

    // -----------------------------------------------------------------------------------------------------------------
    // Request the location permission
    // -----------------------------------------------------------------------------------------------------------------

    private void requestPermission() {

        // The screen never advances without this permission.
        Dexter.withActivity(this).withPermission(android.Manifest.permission.ACCESS_FINE_LOCATION).withListener(new PermissionListener() {

            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {

                // Reaches the SPBluetooth instance before the first pass queries it, and clears
                // the BLE start flag that a connected pass later sets to true.
                SPBluetooth.INSTANCE(LaunchActivity.this);
                SPCredentials.setBoolForKey(LaunchActivity.this, SPCredentialKey.bSTARTBTLE, false);
                // The first start uses the long timing: a 4000 ms fill and the first check at 4500
                // ms.
                LaunchActivity.this.startAnimation(true);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {

                Toast.makeText(LaunchActivity.this.getApplicationContext(), R.string.permissiondenied, Toast.LENGTH_SHORT).show();

                // A denial shows a toast and starts a new request, until the permission is granted
                // or denied for good.
                if (!response.isPermanentlyDenied()) {
                    LaunchActivity.this.requestPermission();
                }

            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                Toast.makeText(LaunchActivity.this.getApplicationContext(), R.string.permissiondenied, Toast.LENGTH_SHORT).show();

                // Lets the request go on after the toast, so the system permission dialog is still
                // shown.
                token.continuePermissionRequest();
            }

        }).check();
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  Start the animation which contains the bluetooth check and the connection start
    // -----------------------------------------------------------------------------------------------------------------

    private void startAnimation(Boolean firstStart) {

        // Reset to 0 so the ring starts empty on every pass, retries included.
        this.progressView.setProgress(0.0f);
        this.progressView.setProgressWithAnimation(100.0f, (firstStart ? 4000 : 2500));
        // The check is posted 500 ms after the fill ends: 4000 + 500 = 4500 ms on the first start,
        // 2500 + 500 = 3000 ms on each retry.
        this.animationHandler.postDelayed(this.animationRunnable(), (firstStart ? 4500 : 3000));
    }

    /**
     * Builds one polling pass, which ends in exactly one of three ways: nothing (demo mode), a
     * restart (no connection, or no stored password while the device is not ready for password
     * handling), or opening the next screen and finishing.
     */
    private Runnable animationRunnable() {

        return new Runnable() {

            @Override
            public void run() {

                if (!LaunchActivity.this.mStartedDemoMode) {

                    if (!SPBluetooth.INSTANCE(LaunchActivity.this).isConnected()) {

                        // No connection yet: show the alert and restart with the shorter timing.
                        // This repeats until a connection exists, demo mode is chosen or the
                        // screen is closed.
                        LaunchActivity.this.findViewById(R.id.launch_device_alert).setVisibility(View.VISIBLE);
                        ((TextView) LaunchActivity.this.findViewById(R.id.launch_device_alert)).setText(R.string.alertnotconnectedbt);

                        // Posted rather than called directly, so the restart runs as a new message
                        // after this pass returns.
                        LaunchActivity.this.animationHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LaunchActivity.this.startAnimation(false);
                            }
                        });

                    } else {

                        // Reaching here means a live connection, so demo mode is cleared and the
                        // BLE start flag is set for the next screen.
                        SPCredentials.setBoolForKey(LaunchActivity.this.getApplicationContext(), SPCredentialKey.bDEMOMODE, false);
                        SPCredentials.setBoolForKey(LaunchActivity.this.getApplicationContext(), SPCredentialKey.bSTARTBTLE, true);

                        // A stored password picks the target: with none the user goes to
                        // TypeActivity, with a saved one the password is sent for validation and
                        // MainActivity opens.
                        String passwordString = SPCredentials.getStringForKey(LaunchActivity.this, SPCredentialKey.sPASSWORD);

                        if (passwordString == null) {

                            // With no stored password, forwarding waits until services are
                            // discovered and password validation is available on the Bluetooth
                            // helper; until then each pass shows the connecting notice and
                            // retries.
                            if (!SPBluetooth.INSTANCE(LaunchActivity.this).mServicesDiscovered || !SPBluetooth.INSTANCE(LaunchActivity.this).mPasswordValidationAvailable) {

                                LaunchActivity.this.findViewById(R.id.launch_device_alert).setVisibility(View.VISIBLE);
                                ((TextView) LaunchActivity.this.findViewById(R.id.launch_device_alert)).setText(R.string.connectingtodevice);

                                Toast.makeText(LaunchActivity.this.getApplicationContext(), R.string.connectingtodevice, Toast.LENGTH_SHORT).show();

                                LaunchActivity.this.animationHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LaunchActivity.this.startAnimation(false);
                                    }
                                });

                                // Returns before finish so the splash screen stays open for the
                                // retry.
                                return;
                            }

                            Intent intent = new Intent(LaunchActivity.this, TypeActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of the target in
                            // the task and clears the activities above it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            LaunchActivity.this.startActivity(intent);

                        } else {

                            // The saved password goes to the Bluetooth helper before MainActivity
                            // is started.
                            SPBluetooth.INSTANCE(LaunchActivity.this).validatePassword(passwordString);

                            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            LaunchActivity.this.startActivity(intent);

                        }

                        // Reached from both forwarding branches, so the splash screen leaves the
                        // back stack once the next screen has been started.
                        LaunchActivity.this.finish();
                    }
                }
            }
        };
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  Position and rotate the CircularProgressView
    // -----------------------------------------------------------------------------------------------------------------

    private void setProgressViewPosition() {

        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        // Places the ring low on the screen: y = height - width / 2 + width / 8 in integer pixels.
        // On a 1080 x 1920 display that is 1920 - 540 + 135 = 1515, which is 405 px above the
        // bottom edge.
        this.progressView.setY(height - width / 2 + width / 8);
        // Turns the ring a quarter turn clockwise.
        this.progressView.setRotation(90f);
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  Start the demo mode
    // -----------------------------------------------------------------------------------------------------------------

    private void startDemoMode() {

        // Set first, so a pass already queued on animationHandler does nothing if it runs before
        // this activity is destroyed.
        this.mStartedDemoMode = true;

        // MainActivity reads this flag to show the extra connect row and to allow its menu actions
        // without a connection.
        SPCredentials.setBoolForKey(this.getApplicationContext(), SPCredentialKey.bDEMOMODE, true);

        Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        LaunchActivity.this.startActivity(intent);

        this.finish();
    }
}
