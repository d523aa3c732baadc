/*
 * Shows a screen where the user types a six-digit code, sends it to the connected Bluetooth
 * peripheral for checking and acts on the reply. On resume the activity makes itself the delegate
 * of the shared SPBluetooth instance, so validation replies reach bluetoothDidUpdateValues and
 * link changes reach bluetoothDidUpdateConnection. An accepted code is stored through
 * SPCredentials and opens MainActivity, while a failed send or a lost link returns to
 * LaunchActivity. The click path, the delayed timeout check and the callbacks share the three
 * boolean flags.
 */
package de.prinonex.tuningapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeActivity extends AppCompatActivity implements View.OnClickListener, SPBluetooth.SPBluetoothDelegate {
    private EditText loginCodeEditText;
    private Button loginTypeButton;

    /**
     * Set only once the peripheral accepts the code; afterwards replies are no longer parsed as
     * password responses, onDestroy keeps the link and disconnects are ignored.
     */
    private boolean isPasswordSet = false;
    private String codeCache;
    /**
     * Cleared on each button press so at most one wrong-password toast appears per attempt even if
     * several replies arrive; error paths set it too.
     */
    private boolean wrongPasswordToastShown = false;
    /**
     * Cleared before each send and set by any non-null reply; the delayed timeout check reads it.
     */
    private boolean receivedResponse = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.typeToolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.insertpasswordtitle);

        loginCodeEditText = findViewById(R.id.loginCodeEditText);
        loginTypeButton = findViewById(R.id.loginTypeButton);
        loginTypeButton.setOnClickListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Registering here rather than in onCreate routes replies to this screen each time it
        // returns to the foreground.
        SPBluetooth.INSTANCE(this).setDelegate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving without an accepted code drops the Bluetooth link; after success the link is
        // kept for MainActivity.
        if (!isPasswordSet)
            SPBluetooth.INSTANCE(this).disconnectBTLEDevice();
    }

    @Override
    public void onClick(View view) {
        if (view == loginTypeButton) {

            wrongPasswordToastShown = false;
            String onlyNumbersRegEx = "\\D";
            // Removes every non-digit, so "12 34-56" becomes "123456"; any length other than six
            // is silently ignored.
            String typedCode = loginCodeEditText.getText().toString().replaceAll(onlyNumbersRegEx, "");

            if (typedCode != null && typedCode.length() == 6) {
                saveCode(typedCode);
            }
        }
    }

    private void saveCode(String code) {
        if (code == null || code.length() != 6) {
            return;
        }
        codeCache = code;
        receivedResponse = false;

        // A false return means the request could not be sent and is handled as the peripheral
        // being unreachable.
        boolean codeSent = SPBluetooth.INSTANCE(this).validatePassword(code);

        if (!codeSent) {
            //BLE Peripheral not reachable
            Toast.makeText(getApplicationContext(), R.string.alertnotconnectedbt, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        } else {
            //Wait for response from BT peripheral
            loginTypeButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!receivedResponse)
                        Toast.makeText(getApplicationContext(), R.string.deviceerror, Toast.LENGTH_SHORT).show();
                }
            }, 3000);
        }
    }

    //SPBluetooth Delegate

    @Override
    public void bluetoothDidUpdateValues(JSONObject valueDict) {
        if (valueDict == null) {
            Toast.makeText(getApplicationContext(), R.string.deviceerror, Toast.LENGTH_SHORT).show();
            wrongPasswordToastShown = true;
            return;
        }

        if (receivedResponse == false)
            receivedResponse = true;

        //See if we got a password response
        if (!isPasswordSet) {
            if (valueDict.has(SPBluetooth.EXTRA_DATA_PASSWORD_VALID)) {
                try {
                    String extraData = valueDict.getString(SPBluetooth.EXTRA_DATA_PASSWORD_VALID);
                    // Acceptance is any reply value containing "01" while a code is cached; the
                    // cached code, not the reply, is what gets stored.
                    if (codeCache != null && extraData != null && extraData.contains("01")) {
                        wrongPasswordToastShown = true;
                        isPasswordSet = true;
                        SPCredentials.setStringForKey(this, SPCredentialKey.sPASSWORD, codeCache);

                        //Login succeeded!
                        Intent intent = new Intent(this, MainActivity.class);
                        // Clears activities above an existing MainActivity so it comes to the top
                        // instead of stacking a second copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    } else {
                        if (!wrongPasswordToastShown) {
                            Toast.makeText(getApplicationContext(), R.string.wrongpassword, Toast.LENGTH_SHORT).show();
                            wrongPasswordToastShown = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.deviceerror, Toast.LENGTH_SHORT).show();
                    wrongPasswordToastShown = true;
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.deviceerror, Toast.LENGTH_SHORT).show();
                wrongPasswordToastShown = true;
            }
        }
    }

    @Override
    public void bluetoothDidUpdateConnection(Boolean isOnline) {
        // Only matters before login; once the code is accepted, connection loss is left to other
        // screens.
        if (!isOnline && !isPasswordSet) {
            Toast.makeText(getApplicationContext(), R.string.alertnotconnectedbt, Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        }
    }
}
