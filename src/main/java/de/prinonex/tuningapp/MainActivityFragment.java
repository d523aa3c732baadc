/*
 * Runs the main tuning screen. Each click stores the chosen mode and the safety, theft or valet
 * flags through SPCredentials, then sends limit, curve and mode commands through SPBluetooth,
 * mostly spaced 1 s and 2 s apart so they are queued in that order. Replies reach the
 * SPBluetoothDelegate callbacks and are written back into the same stored keys, so the device can
 * override what the screen shows. changeVisibleModeStuff repaints labels, row colors and the
 * toolbar power icon from those keys after clicks, after replies and on resume. Views are bound in
 * onActivityCreated, and every later handler relies on those fields being set. Without a Bluetooth
 * connection or demo mode, the device paths show a toast, open LaunchActivity and finish the host
 * activity.
 */
package de.prinonex.tuningapp;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three roles that share the view fields and the SPCredentials keys: click listener for
 * every button, SeekBar listener for the safety slider, and Bluetooth delegate once initBTLE
 * registers it.
 */
public class MainActivityFragment extends Fragment implements View.OnClickListener, SPBluetooth.SPBluetoothDelegate, SeekBar.OnSeekBarChangeListener {


    /**
     * Host activity, cast in onActivityCreated. It is passed to SPBluetooth.INSTANCE and supplies
     * the application context in most handlers.
     */
    private MainActivity mainActivity;
    /**
     * Power icon taken from the activity's toolbar rather than from fragmentView. Its image is
     * switched between on and off by the click handlers and the repaint.
     */
    private ImageView offButton;
    private View ecoButton;
    private View sportButton;
    private View individualButton;
    /**
     * Opens the curve editor; it sits in editButtonContainer, which the individual button shows
     * and hides.
     */
    private View editButton;
    /**
     * Application context of the host, set in onActivityCreated. It stays unset if getActivity()
     * returned null at that point.
     */
    private Context context;
    private View safetyButtonContainer;
    private Button safetyButton;
    private View theftButtonContainer;
    private Button theftButton;
    /**
     * Safety limit slider whose progress is offset by 50: progress p stands for a limit of p + 50
     * percent, so progress 0 means 50 percent.
     */
    private SeekBar safetyButtonSeekBar;
    private TextView safetyButtonSeekBarText;
    private View valetButtonContainer;
    private Button valetButton20;
    private Button valetButton30;
    private Button valetButton40;
    private TextView modeTextView;
    private View editButtonContainer;
    /**
     * Expandable panels; the three toggle methods and most click branches hide the ones not in
     * use.
     */
    private View safetyExpandedView;
    private View valetExpandedView;
    private View theftExpandedView;
    private TextView ecoButtonText;
    private TextView sportButtonText;
    private TextView individualButtonText;
    private TextView safetyButtonText;
    private TextView theftButtonText;
    private TextView valetButtonText;
    /**
     * Root view kept from onCreateView so onActivityCreated can search it for the fragment's own
     * widgets.
     */
    private View fragmentView;
    /**
     * Request code for the system Bluetooth-enable dialog, matched again in onActivityResult.
     */
    private final int REQUEST_ENABLE_BT = 1;
    /**
     * Set by the Dexter grant callback or by a location result in onActivityResult. onResume reads
     * it to decide whether to call initBTLE directly.
     */
    private Boolean isLocationGranted = false;
    /**
     * Last mode number reported by the device, or -1 before the first mode reply. While it is -1,
     * limit replies wait 2 s before being applied.
     */
    private int lastMode = -1;

    /**
     * Empty public constructor that the framework uses when it re-creates the fragment.
     */
    public MainActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and keeps the root. All lookups happen in onActivityCreated,
        // which also reaches into the activity's toolbar.
        fragmentView = inflater.inflate(R.layout.fragment_main, container, false);
        return fragmentView;
    }

    /**
     * Binds every view field and registers this fragment as their click or seek listener. onResume
     * and all handlers assume this has already run.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up in the activity's view tree, so the activity must have inflated its toolbar
        // before this runs.
        offButton = getActivity().findViewById(R.id.toolbarPowerButton);
        offButton.setOnClickListener(this);

        ecoButton = fragmentView.findViewById(R.id.ecoButton);
        ecoButton.setOnClickListener(this);

        sportButton = fragmentView.findViewById(R.id.sportButton);
        sportButton.setOnClickListener(this);

        individualButton = fragmentView.findViewById(R.id.individualButton);
        individualButton.setOnClickListener(this);

        editButton = fragmentView.findViewById(R.id.editButtonOpen);
        editButton.setOnClickListener(this);

        safetyButtonContainer = fragmentView.findViewById(R.id.safetyButtonLayout);
        safetyButtonContainer.setOnClickListener(this);

        safetyButtonSeekBar = fragmentView.findViewById(R.id.safetyButtonSeekBar);
        safetyButtonSeekBar.setOnSeekBarChangeListener(this);

        safetyButtonSeekBarText = fragmentView.findViewById(R.id.safetyButtonSeekBarText);

        safetyButton = fragmentView.findViewById(R.id.safetyButton);
        safetyButton.setOnClickListener(this);

        theftButtonContainer = fragmentView.findViewById(R.id.theftButtonLayout);
        theftButtonContainer.setOnClickListener(this);

        theftButton = fragmentView.findViewById(R.id.theftButton);
        theftButton.setOnClickListener(this);

        valetButtonContainer = fragmentView.findViewById(R.id.valetButtonLayout);
        valetButtonContainer.setOnClickListener(this);

        valetButton20 = fragmentView.findViewById(R.id.valetButton20);
        valetButton20.setOnClickListener(this);

        valetButton30 = fragmentView.findViewById(R.id.valetButton30);
        valetButton30.setOnClickListener(this);

        valetButton40 = fragmentView.findViewById(R.id.valetButton40);
        valetButton40.setOnClickListener(this);

        modeTextView = fragmentView.findViewById(R.id.modeTextView);

        editButtonContainer = fragmentView.findViewById(R.id.editButtonLayout);

        safetyExpandedView = fragmentView.findViewById(R.id.safetyExpandedView);
        theftExpandedView = fragmentView.findViewById(R.id.theftExpandedView);
        valetExpandedView = fragmentView.findViewById(R.id.valetExpandedView);

        ecoButtonText = fragmentView.findViewById(R.id.ecoButtonText);
        sportButtonText = fragmentView.findViewById(R.id.sportButtonText);
        individualButtonText = fragmentView.findViewById(R.id.individualButtonText);
        safetyButtonText = fragmentView.findViewById(R.id.safetyButtonText);
        theftButtonText = fragmentView.findViewById(R.id.theftButtonText);
        valetButtonText = fragmentView.findViewById(R.id.valetButtonText);

        // The cast assumes the host is a MainActivity. context is left unset when getActivity() is
        // null.
        mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            context = mainActivity.getApplicationContext();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repaints from stored state first, so the last known mode shows before any device reply
        // arrives.
        changeVisibleModeStuff();
        // Starts an asynchronous permission check. On a grant, the callback calls initBTLE itself.
        initLocationGranting();

        // True here only when a grant happened earlier, on a previous resume or through
        // onActivityResult. A grant from the check just started arrives later through the
        // callback.
        if (isLocationGranted) {
            initBTLE();
        }

        // Queries mode, custom curve and limit in that order, and the replies come back through
        // bluetoothDidUpdateValues. They reach this fragment only once initBTLE has set it as
        // delegate. The limit handling depends on the mode reply arriving first.
        SPBluetooth.INSTANCE(mainActivity).getModeValue();

        SPBluetooth.INSTANCE(mainActivity).getCustomCurve();

        SPBluetooth.INSTANCE(mainActivity).getLimitValue();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Local request code. A result carrying it with RESULT_OK marks location as granted before
        // Bluetooth is set up.
        int REQUEST_FINE_LOCATION_PERMISSION = 2;

        // Make sure the request was successful
        // Activate bluetooth if it wasn't activated yet
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            // Bluetooth was just switched on, so initBTLE now takes its branch that registers the
            // delegate.
            initBTLE();
        }
        else if (requestCode == REQUEST_FINE_LOCATION_PERMISSION && resultCode == Activity.RESULT_OK) {
            isLocationGranted = true;
            initBTLE();
        }
    }

    /**
     * Asks for fine-location permission through Dexter. The outcome arrives in the listener
     * callbacks, not as a return value.
     */
    private void initLocationGranting() {
        Dexter.withActivity(getActivity())
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Request was successful
                        isLocationGranted = true;
                        // Needed here as well as in onResume, because the grant arrives after
                        // onResume has already tested the flag.
                        initBTLE();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // Request failed!!
                        Toast.makeText(getContext(), R.string.permissiondenied, Toast.LENGTH_SHORT).show();
                        // Denial asks again immediately, so the request repeats until it is
                        // granted or denied for good.
                        if (!response.isPermanentlyDenied()) {
                            initLocationGranting();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Shows the same denial toast, then lets the request go on to the system
                        // dialog instead of cancelling it.
                        Toast.makeText(getContext(), R.string.permissiondenied, Toast.LENGTH_SHORT).show();
                        token.continuePermissionRequest();
                    }

                }).check();
    }

    /**
     * Three outcomes. With no adapter, nothing happens. With a disabled adapter, the system enable
     * dialog opens and its result returns to onActivityResult. With an enabled adapter, this
     * fragment becomes the SPBluetooth delegate.
     */
    private void initBTLE() {
        // Enabling bluetooth
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                // Set delegate for BT functionality
                SPBluetooth.INSTANCE(mainActivity).setDelegate(this);
            }
        }
    }

    /**
     * Dispatches by comparing the clicked view against the stored fields. Each branch that talks
     * to the device first needs a connection or demo mode. Without either, it leaves for
     * LaunchActivity and returns before the final repaint.
     */
    @Override
    public void onClick(View v) {
        if (v == offButton) {
            if(SPBluetooth.INSTANCE(mainActivity).isConnected() || SPCredentials.isDemoMode(mainActivity.getApplicationContext())) {
                // Power button: the limit goes back to 100 percent, encoded as 1.0f, and mode 1
                // follows one second later. All three special flags are cleared and every panel is
                // closed.
                sendLimitValue(100);
                // Posting on a view runs the task on the UI thread after 1000 ms, which keeps the
                // mode write behind the limit write sent just before.
                offButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SPBluetooth.INSTANCE(mainActivity).setModeValue(1);
                    }
                }, 1000);
                offButton.setImageResource(R.drawable.ic_toolbar_button_off);
                SPCredentials.setStringForKey(context,SPCredentialKey.sLASTMODE, "off");
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, false);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, false);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, false);
                editButtonContainer.setVisibility(View.GONE);
                safetyExpandedView.setVisibility(View.GONE);
                theftExpandedView.setVisibility(View.GONE);
                valetExpandedView.setVisibility(View.GONE);
            } else {
                // Leaving for LaunchActivity and finishing the host; the return skips
                // changeVisibleModeStuff. The same exit appears in every guarded branch below.
                Toast.makeText(mainActivity, getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
                startActivity(new Intent(getContext(), LaunchActivity.class));
                getActivity().finish();
                return;
            }

        } else if(v == ecoButton){
            if(SPBluetooth.INSTANCE(mainActivity).isConnected() || SPCredentials.isDemoMode(mainActivity.getApplicationContext())) {
                sendLimitValue(100);
                // Fixed eco curve of five pairs, each a first value rising from 1000 to 5000
                // followed by its second value. bluetoothDidUpdateValues matches this exact
                // sequence to restore the eco label.
                final JSONArray valuesArray = new JSONArray();
                valuesArray.put(1000);
                valuesArray.put(88);

                valuesArray.put(2000);
                valuesArray.put(225);

                valuesArray.put(3000);
                valuesArray.put(463);

                valuesArray.put(4000);
                valuesArray.put(725);

                valuesArray.put(5000);
                valuesArray.put(1125);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, false);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, false);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, false);
                editButtonContainer.setVisibility(View.GONE);
                safetyExpandedView.setVisibility(View.GONE);
                theftExpandedView.setVisibility(View.GONE);
                valetExpandedView.setVisibility(View.GONE);
                SPCredentials.setStringForKey(context,SPCredentialKey.sLASTMODE, "eco");
                // Eco order: limit now, curve after 1 s, mode 3 after 2 s.
                ecoButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SPBluetooth.INSTANCE(mainActivity).setTuningValues(valuesArray);
                    }
                }, 1000);
                // Individual also sends mode 3. Mode replies of 3 leave the stored mode untouched,
                // and the curve reply then decides between eco and individual.
                ecoButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SPBluetooth.INSTANCE(mainActivity).setModeValue(3);
                    }
                }, 2000);
            } else {
                Toast.makeText(mainActivity, getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
                startActivity(new Intent(getContext(), LaunchActivity.class));
                getActivity().finish();
                return;
            }
        } else if(v == sportButton){
            if(SPBluetooth.INSTANCE(mainActivity).isConnected() || SPCredentials.isDemoMode(mainActivity.getApplicationContext())) {
                sendLimitValue(100);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, false);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, false);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, false);
                SPCredentials.setStringForKey(context,SPCredentialKey.sLASTMODE, "sport");
                editButtonContainer.setVisibility(View.GONE);
                safetyExpandedView.setVisibility(View.GONE);
                theftExpandedView.setVisibility(View.GONE);
                valetExpandedView.setVisibility(View.GONE);
                // Sport sends no curve. Mode 2 goes out at once, right after the limit write.
                SPBluetooth.INSTANCE(mainActivity).setModeValue(2);
            } else {
                Toast.makeText(mainActivity, getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
                startActivity(new Intent(getContext(), LaunchActivity.class));
                getActivity().finish();
                return;
            }
        } else if(v == individualButton){
            // The edit row toggles before the connection check, so it flips even when the click
            // then leaves for LaunchActivity.
            if(editButtonContainer.getVisibility() == View.VISIBLE){
                editButtonContainer.setVisibility(View.GONE);
            } else {
                editButtonContainer.setVisibility(View.VISIBLE);
            }
            if(SPBluetooth.INSTANCE(mainActivity).isConnected() || SPCredentials.isDemoMode(mainActivity.getApplicationContext())) {
                sendLimitValue(100);
                String lastIndividualArrayString = SPCredentials.getStringForKey(context,SPCredentialKey.aLASTINDIVIDUALMODE);
                // No saved individual curve yet: open the editor instead of sending anything, and
                // return so the repaint is skipped.
                if(lastIndividualArrayString == null) {
                    startActivity(new Intent(context, TimerActivity.class));
                    safetyExpandedView.setVisibility(View.GONE);
                    theftExpandedView.setVisibility(View.GONE);
                    valetExpandedView.setVisibility(View.GONE);
                    return;
                } else {
                    try {
                        final JSONArray lastIndividualArray = new JSONArray(lastIndividualArrayString);
                        JSONArray finalValuesArray = new JSONArray();

                        // Index 0 is skipped. Each later entry at index i becomes the pair 1000 *
                        // i and value * 11.25 truncated to int; for example, 20 at index 2 gives
                        // 2000 and 225, and 10 at index 1 gives 1000 and 112. Integer.parseInt
                        // needs each entry's text to be a whole number.
                        for (int index = 1; index < lastIndividualArray.length(); index++) {
                            int value = Integer.parseInt(lastIndividualArray.get(index).toString());
                            finalValuesArray.put(1000*index);
                            finalValuesArray.put((int) (11.25F * value));
                        }
                        SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, false);
                        SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, false);
                        SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, false);
                        safetyExpandedView.setVisibility(View.GONE);
                        theftExpandedView.setVisibility(View.GONE);
                        valetExpandedView.setVisibility(View.GONE);
                        SPCredentials.setStringForKey(context,SPCredentialKey.sLASTMODE, "individual");
                        // The delayed task sends lastIndividualArray, the stored array exactly as
                        // parsed. Mode 3 follows at 2 s, the same spacing as eco.
                        individualButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SPBluetooth.INSTANCE(mainActivity).setTuningValues(lastIndividualArray);
                            }
                        }, 1000);
                        individualButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SPBluetooth.INSTANCE(mainActivity).setModeValue(3);
                            }
                        }, 2000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.makeText(mainActivity, getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
                startActivity(new Intent(getContext(), LaunchActivity.class));
                getActivity().finish();
                return;
            }
        } else if(v == editButton) {
            // Opens the curve editor without any connection check.
            startActivity(new Intent(context, TimerActivity.class));

        } else if(v == safetyButtonContainer) {
            // The container rows only expand or collapse their panel; the buttons inside them do
            // the device writes.
            toggleSafetyLayout();
        } else if (v == safetyButton) {
            if(SPBluetooth.INSTANCE(mainActivity).isConnected() || SPCredentials.isDemoMode(mainActivity.getApplicationContext())) {
                // The stored flag is the toggle state. It is flipped first, and the branch then
                // acts on the old value.
                boolean lastSafetyState = SPCredentials.getBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, !lastSafetyState);
                if (!lastSafetyState) {
                    // Turning safety on sends progress + 50 as the limit; for example, progress 30
                    // sends 80 percent. The value is stored so the repaint can move the slider
                    // back to it, and mode 0 follows after 1 s.
                    sendLimitValue(safetyButtonSeekBar.getProgress() + 50);
                    SPCredentials.setIntForKey(context, SPCredentialKey.iLASTSAFETYVALUE, safetyButtonSeekBar.getProgress() + 50);
                    safetyButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SPBluetooth.INSTANCE(mainActivity).setModeValue(0);
                        }
                    }, 1000);
                    // The mode label goes to off in both branches; the safety flag alone marks
                    // safety as active.
                    SPCredentials.setStringForKey(context,SPCredentialKey.sLASTMODE, "off");
                } else {
                    // Turning safety off restores the 100 percent limit and mode 1, the same
                    // writes the power button makes.
                    sendLimitValue(100);
                    safetyButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SPBluetooth.INSTANCE(mainActivity).setModeValue(1);
                        }
                    }, 1000);
                    SPCredentials.setStringForKey(context, SPCredentialKey.sLASTMODE, "off");
                }
                // Safety, theft and valet exclude each other here. The other two flags are cleared
                // and their rows are painted back to their idle colors.
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, false);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, false);
                editButtonContainer.setVisibility(View.GONE);
                theftExpandedView.setVisibility(View.GONE);
                valetExpandedView.setVisibility(View.GONE);
                theftButtonContainer.setBackgroundColor(Color.parseColor("#333333"));
                theftButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
                valetButtonContainer.setBackgroundColor(Color.parseColor("#1A1A1A"));
                valetButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            } else {
                Toast.makeText(mainActivity, getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
                startActivity(new Intent(getContext(), LaunchActivity.class));
                getActivity().finish();
                return;
            }
        } else if(v == theftButtonContainer) {
            toggleTheftLayout();
        } else if (v == theftButton) {
            if(SPBluetooth.INSTANCE(mainActivity).isConnected() || SPCredentials.isDemoMode(mainActivity.getApplicationContext())) {
                // Same toggle pattern as safety, except that turning theft on sends a limit of 0
                // percent with mode 0.
                boolean lastTheftState = SPCredentials.getBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, !lastTheftState);
                if (!lastTheftState) {
                    sendLimitValue(0);
                    theftButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SPBluetooth.INSTANCE(mainActivity).setModeValue(0);
                        }
                    }, 1000);
                    SPCredentials.setStringForKey(context, SPCredentialKey.sLASTMODE, "off");
                } else {
                    sendLimitValue(100);
                    theftButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SPBluetooth.INSTANCE(mainActivity).setModeValue(1);
                        }
                    }, 1000);
                    SPCredentials.setStringForKey(context, SPCredentialKey.sLASTMODE, "off");
                }
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, false);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, false);
                editButtonContainer.setVisibility(View.GONE);
                safetyExpandedView.setVisibility(View.GONE);
                valetExpandedView.setVisibility(View.GONE);
                safetyButtonContainer.setBackgroundColor(Color.parseColor("#4D4D4D"));
                safetyButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
                valetButtonContainer.setBackgroundColor(Color.parseColor("#1A1A1A"));
                valetButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            } else {
                Toast.makeText(mainActivity, getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
                startActivity(new Intent(getContext(), LaunchActivity.class));
                getActivity().finish();
                return;
            }
        } else if(v == valetButtonContainer) {
            toggleValetLayout();
        } else if (v == valetButton20 || v == valetButton30 || v == valetButton40) {
            if(SPBluetooth.INSTANCE(mainActivity).isConnected() || SPCredentials.isDemoMode(mainActivity.getApplicationContext())) {
                // Valet does not toggle: any of the three buttons sets the flag. The button
                // pressed picks a limit of 20, 30 or 40 percent.
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, true);
                int value = 20;
                if (v == valetButton30) {
                    value = 30;
                } else if(v == valetButton40) {
                    value = 40;
                }
                sendLimitValue(value);
                // Posted on valetButton20 whichever button was pressed. The task does not use the
                // view, so only the 1 s delay matters.
                valetButton20.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SPBluetooth.INSTANCE(mainActivity).setModeValue(0);
                    }
                }, 1000);
                // Stored so changeVisibleModeStuff can highlight the matching button.
                SPCredentials.setIntForKey(context, SPCredentialKey.iLASTVALETVALUE, value);
                SPCredentials.setStringForKey(context, SPCredentialKey.sLASTMODE, "off");
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, false);
                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, false);
                editButtonContainer.setVisibility(View.GONE);
                safetyExpandedView.setVisibility(View.GONE);
                theftExpandedView.setVisibility(View.GONE);
                safetyButtonContainer.setBackgroundColor(Color.parseColor("#4D4D4D"));
                safetyButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
                theftButtonContainer.setBackgroundColor(Color.parseColor("#333333"));
                theftButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            } else {
                Toast.makeText(mainActivity, getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
                startActivity(new Intent(getContext(), LaunchActivity.class));
                getActivity().finish();
                return;
            }
        }
        // Reached after every branch that did not return, including the panel toggles and the
        // editor button.
        changeVisibleModeStuff();
    }



    /**
     * Repaints from SPCredentials alone. First the main mode (off, eco, sport or individual) sets
     * the label, the power icon and the base colors of all six rows. Then each set safety, theft
     * or valet flag turns its row to the accent color and the power icon to on. The flag blocks
     * must stay after the mode block, because the mode block resets those rows to their idle
     * grays.
     */
    private void changeVisibleModeStuff() {
        String modeID = SPCredentials.getStringForKey(context,SPCredentialKey.sLASTMODE);
        // A missing stored mode is treated as off.
        if (modeID == null) modeID = "off";
        // A stored mode that matches none of the four branches keeps this default label and leaves
        // every row color unchanged.
        String activeModeString = getString(R.string.noactivemode);
        if (modeID.equalsIgnoreCase("off")) {
            activeModeString = getString(R.string.noactivemode);
            offButton.setImageResource(R.drawable.ic_toolbar_button_off);
            ecoButton.setBackgroundColor(Color.parseColor("#999999"));
            sportButton.setBackgroundColor(Color.parseColor("#808080"));
            individualButton.setBackgroundColor(Color.parseColor("#666666"));
            safetyButtonContainer.setBackgroundColor(Color.parseColor("#4D4D4D"));
            theftButtonContainer.setBackgroundColor(Color.parseColor("#333333"));
            valetButtonContainer.setBackgroundColor(Color.parseColor("#1A1A1A"));
            ecoButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            sportButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            individualButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            safetyButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            theftButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            valetButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
        } else if(modeID.equalsIgnoreCase("eco")){
            activeModeString = getString(R.string.ecoactivemode);
            offButton.setImageResource(R.drawable.ic_toolbar_button_on);
            ecoButton.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorAccent));
            sportButton.setBackgroundColor(Color.parseColor("#808080"));
            individualButton.setBackgroundColor(Color.parseColor("#666666"));
            safetyButtonContainer.setBackgroundColor(Color.parseColor("#4D4D4D"));
            theftButtonContainer.setBackgroundColor(Color.parseColor("#333333"));
            valetButtonContainer.setBackgroundColor(Color.parseColor("#1A1A1A"));
            ecoButtonText.setTextColor(Color.parseColor("#FFFFFF"));
            sportButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            individualButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            safetyButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            theftButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            valetButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
        } else if(modeID.equalsIgnoreCase("sport")){
            activeModeString = getString(R.string.sportactivemode);
            offButton.setImageResource(R.drawable.ic_toolbar_button_on);
            ecoButton.setBackgroundColor(Color.parseColor("#999999"));
            sportButton.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorAccent));
            individualButton.setBackgroundColor(Color.parseColor("#666666"));
            safetyButtonContainer.setBackgroundColor(Color.parseColor("#4D4D4D"));
            theftButtonContainer.setBackgroundColor(Color.parseColor("#333333"));
            valetButtonContainer.setBackgroundColor(Color.parseColor("#1A1A1A"));
            ecoButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            sportButtonText.setTextColor(Color.parseColor("#FFFFFF"));
            individualButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            safetyButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            theftButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            valetButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
        } else if(modeID.equalsIgnoreCase("individual")){
            activeModeString = getString(R.string.individualactivemode);
            offButton.setImageResource(R.drawable.ic_toolbar_button_on);
            ecoButton.setBackgroundColor(Color.parseColor("#999999"));
            sportButton.setBackgroundColor(Color.parseColor("#808080"));
            individualButton.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorAccent));
            safetyButtonContainer.setBackgroundColor(Color.parseColor("#4D4D4D"));
            theftButtonContainer.setBackgroundColor(Color.parseColor("#333333"));
            valetButtonContainer.setBackgroundColor(Color.parseColor("#1A1A1A"));
            ecoButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            sportButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            individualButtonText.setTextColor(Color.parseColor("#FFFFFF"));
            safetyButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            theftButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
            valetButtonText.setTextColor(Color.parseColor("#BBFFFFFF"));
        }
        modeTextView.setText(activeModeString);
        // An inactive safety flag shows the inactive text and a slash in place of a percentage.
        if (!SPCredentials.getBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY)) {
            safetyButton.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorDarkBackground));
            safetyButton.setText(getString(R.string.inactiv));
            safetyButtonSeekBarText.setText("/");
        } else {
            safetyButtonContainer.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorAccent));
            safetyButtonText.setTextColor(Color.parseColor("#FFFFFF"));
            int lastValue = SPCredentials.getIntForKey(mainActivity.getApplicationContext(), SPCredentialKey.iLASTSAFETYVALUE);
            // Only a value above -1 is applied. The slider gets the value minus 50; for example,
            // stored 80 sets progress 30 while the text shows 80 percent.
            if(lastValue > -1) {
                safetyButtonSeekBar.setProgress(lastValue - 50);
                safetyButtonSeekBarText.setText(getString(R.string.safetymaximum) + ": " + lastValue + "%");
            }
            SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, true);
            safetyButton.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorAccent));
            safetyButton.setText(getString(R.string.active));
            offButton.setImageResource(R.drawable.ic_toolbar_button_on);
        }

        // The theft flag follows the same pattern as safety, without a slider value.
        if (!SPCredentials.getBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT)) {
            SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, false);
            theftButton.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorDarkBackground));
            theftButton.setText(getString(R.string.inactiv));
        } else {
            theftButtonContainer.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorAccent));
            theftButtonText.setTextColor(Color.parseColor("#FFFFFF"));
            SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, true);
            theftButton.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorAccent));
            theftButton.setText(getString(R.string.active));
            offButton.setImageResource(R.drawable.ic_toolbar_button_on);
        }
        if (!SPCredentials.getBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET)) {
            SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, false);
            valetButton20.setBackgroundResource(R.drawable.button_valet_background);
            valetButton30.setBackgroundResource(R.drawable.button_valet_background);
            valetButton40.setBackgroundResource(R.drawable.button_valet_background);
            valetButton20.setTextColor(Color.parseColor("#BBFFFFFF"));
            valetButton30.setTextColor(Color.parseColor("#BBFFFFFF"));
            valetButton40.setTextColor(Color.parseColor("#BBFFFFFF"));
        } else {
            valetButtonContainer.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorAccent));
            valetButtonText.setTextColor(Color.parseColor("#FFFFFF"));
            SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, true);
            int lastValue = SPCredentials.getIntForKey(mainActivity.getApplicationContext(), SPCredentialKey.iLASTVALETVALUE);
            // All three valet buttons are reset before one is highlighted, so a change from 30 to
            // 40 leaves only 40 lit. A stored value other than 20, 30 or 40 lights none.
            valetButton20.setBackgroundResource(R.drawable.button_valet_background);
            valetButton30.setBackgroundResource(R.drawable.button_valet_background);
            valetButton40.setBackgroundResource(R.drawable.button_valet_background);
            valetButton20.setTextColor(Color.parseColor("#BBFFFFFF"));
            valetButton30.setTextColor(Color.parseColor("#BBFFFFFF"));
            valetButton40.setTextColor(Color.parseColor("#BBFFFFFF"));
            if(lastValue == 20){
                valetButton20.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorAccent));
                valetButton20.setTextColor(Color.parseColor("#FFFFFF"));
            } else if(lastValue == 30){
                valetButton30.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorAccent));
                valetButton30.setTextColor(Color.parseColor("#FFFFFF"));
            } else if(lastValue == 40){
                valetButton40.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorAccent));
                valetButton40.setTextColor(Color.parseColor("#FFFFFF"));
            }
            offButton.setImageResource(R.drawable.ic_toolbar_button_on);
        }
    }

    /**
     * Expands or collapses the safety panel. Expanding also closes the edit row and the theft and
     * valet panels.
     */
    private void toggleSafetyLayout(){
        if (safetyExpandedView.getVisibility() == View.VISIBLE) {
            // Collapsing restores the literal idle gray that the off repaint also uses for this
            // row.
            safetyButtonContainer.setBackgroundColor(Color.parseColor("#4D4D4D"));
            safetyExpandedView.setVisibility(View.GONE);
        } else {
            safetyButtonContainer.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorMediumDarkBackground));
            safetyExpandedView.setVisibility(View.VISIBLE);
            editButtonContainer.setVisibility(View.GONE);
            theftExpandedView.setVisibility(View.GONE);
            valetExpandedView.setVisibility(View.GONE);
        }
    }

    /**
     * Same expand and collapse as safety, for the theft panel. Collapsing uses the dark background
     * color resource.
     */
    private void toggleTheftLayout(){
        if (theftExpandedView.getVisibility() == View.VISIBLE) {
            theftButtonContainer.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorDarkBackground));
            theftExpandedView.setVisibility(View.GONE);
        } else {
            theftButtonContainer.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorMediumDarkBackground));
            theftExpandedView.setVisibility(View.VISIBLE);
            editButtonContainer.setVisibility(View.GONE);
            safetyExpandedView.setVisibility(View.GONE);
            valetExpandedView.setVisibility(View.GONE);
        }
    }

    /**
     * Same expand and collapse for the valet panel. Expanding closes the edit row and the safety
     * and theft panels.
     */
    private void toggleValetLayout(){
        if (valetExpandedView.getVisibility() == View.VISIBLE) {
            valetButtonContainer.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorDarkBackground));
            valetExpandedView.setVisibility(View.GONE);
        } else {
            valetButtonContainer.setBackgroundColor(ContextCompat.getColor(mainActivity.getApplicationContext(), R.color.colorMediumDarkBackground));
            valetExpandedView.setVisibility(View.VISIBLE);
            editButtonContainer.setVisibility(View.GONE);
            safetyExpandedView.setVisibility(View.GONE);
            theftExpandedView.setVisibility(View.GONE);
        }
    }

    /**
     * Encodes a percentage as a fraction in a 4-byte float: 100 becomes 1.0f, 75 becomes 0.75f and
     * 0 becomes 0.0f. It applies the same connection-or-demo guard as onClick, and on failure it
     * leaves for LaunchActivity.
     */
    private void sendLimitValue(int limitValue){
        if(SPBluetooth.INSTANCE(mainActivity).isConnected() || SPCredentials.isDemoMode(mainActivity.getApplicationContext())) {
            float newValue = limitValue * 0.01f;
            // ByteBuffer defaults to big-endian. The explicit LITTLE_ENDIAN order fixes the byte
            // layout handed to setLimitValue.
            byte[] data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(newValue).array();
            SPBluetooth.INSTANCE(mainActivity).setLimitValue(data);
        } else {
            Toast.makeText(mainActivity, getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
            startActivity(new Intent(getContext(), LaunchActivity.class));
            getActivity().finish();
        }
    }

    //BT delegate methods
    @Override
    public void bluetoothDidUpdateValues(JSONObject valueDict) {
        //UI muss aktualisiert werden
        if(valueDict != null){
            // Each reply is checked for three keys in this order: mode, custom curve, limit
            // percentage. Only the first key found is handled.
            if(valueDict.has(SPBluetooth.EXTRA_DATA_CURRENT_MODE)){
                // If the value cannot be read as an int, mode stays 0 and is handled as off.
                int mode=0;
                try { mode = valueDict.getInt(SPBluetooth.EXTRA_DATA_CURRENT_MODE);
                } catch (JSONException e) { e.printStackTrace(); }
                    // Remembered for the limit branch, which reads limits as safety, theft or
                    // valet only when the last mode was 0.
                    lastMode = mode;
                    // Modes 0 and 1 map to off and 2 to sport. Any other number, such as 3, keeps
                    // the stored mode string so the curve reply can set eco or individual.
                    if (mode == 0 || mode == 1) {
                        SPCredentials.setStringForKey(context, SPCredentialKey.sLASTMODE, "off");
                    } else if (mode == 2) {
                        SPCredentials.setStringForKey(context, SPCredentialKey.sLASTMODE, "sport");
                    }
                    // A mode reply clears all three flags; a later limit reply may set one again.
                    SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, false);
                    SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, false);
                    SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, false);
                changeVisibleModeStuff();
            } else if (valueDict.has(SPBluetooth.EXTRA_DATA_CUSTOM_CURVE)){
                try {
                    // The value must be a short[] that the reply object holds directly, not a JSON
                    // array.
                    short[] customCurve = (short[]) valueDict.get(SPBluetooth.EXTRA_DATA_CUSTOM_CURVE);
                    // Java precedence reads this as: no stored mode, or a stored mode that is
                    // neither off nor sport. A curve reply therefore never overrides off or sport.
                    if (SPCredentials.getStringForKey(context, SPCredentialKey.sLASTMODE) == null || !SPCredentials.getStringForKey(context, SPCredentialKey.sLASTMODE).equals("off") && !SPCredentials.getStringForKey(context, SPCredentialKey.sLASTMODE).equals("sport")) {
                        // An exact match with the eco preset from onClick gives eco. An all-zero
                        // curve keeps the stored mode, and any other curve counts as individual;
                        // all three cases clear the flags and repaint.
                        if (Arrays.toString(customCurve).equals("[1000, 88, 2000, 225, 3000, 463, 4000, 725, 5000, 1125]")) {
                            SPCredentials.setStringForKey(context,SPCredentialKey.sLASTMODE, "eco");
                        } else if(!Arrays.toString(customCurve).equals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0]")) {
                            SPCredentials.setStringForKey(context,SPCredentialKey.sLASTMODE, "individual");
                        }
                        SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, false);
                        SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, false);
                        SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, false);
                        changeVisibleModeStuff();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if(valueDict.has(SPBluetooth.EXTRA_DATA_LIMIT_PERCENTAGE)){
                try {
                    // Read as an Integer, the percentage the device reports.
                    final int percentage = (Integer) valueDict.get(SPBluetooth.EXTRA_DATA_LIMIT_PERCENTAGE);
                    int handlerDelay = 0;
                    // Before any mode reply lastMode is -1, so the limit is applied 2 s later.
                    // That gives the mode reply, requested just before it in onResume, time to set
                    // lastMode.
                    if(lastMode == -1){
                        handlerDelay = 2000;
                    }
                    // The no-argument Handler binds to the calling thread's looper, so this
                    // callback must run on a thread that has one.
                    final Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The limit is decoded only in mode 0 below 100 percent: 0 means
                            // theft, 20, 30 or 40 means valet at that value, and anything else,
                            // such as 75, means safety at that percent. Every other case,
                            // including mode 1, mode 2 and 100 percent, clears all three flags.
                            if(lastMode == 0 && percentage<100) {
                                SPCredentials.setStringForKey(context, SPCredentialKey.sLASTMODE, "off");
                                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, false);
                                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, false);
                                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, false);
                                if(percentage == 0){
                                    SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, true);
                                } else if(percentage == 20 || percentage == 30 || percentage == 40){
                                    SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, true);
                                    SPCredentials.setIntForKey(mainActivity.getApplicationContext(), SPCredentialKey.iLASTVALETVALUE, percentage);
                                } else {
                                    SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, true);
                                    SPCredentials.setIntForKey(mainActivity.getApplicationContext(), SPCredentialKey.iLASTSAFETYVALUE, percentage);
                                }
                            } else {
                                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY, false);
                                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTTHEFT, false);
                                SPCredentials.setBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTVALET, false);
                            }
                            changeVisibleModeStuff();
                        }
                    }, handlerDelay);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Losing the link outside demo mode sends the user back to LaunchActivity, the same exit as a
     * failed check in onClick. In demo mode the screen stays.
     */
    @Override
    public void bluetoothDidUpdateConnection(Boolean isOnline) {
        //inform UI about connection status
        if (!isOnline && !SPCredentials.isDemoMode(mainActivity.getApplicationContext())) {
            Toast.makeText(mainActivity, getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
            startActivity(new Intent(getContext(), LaunchActivity.class));
            getActivity().finish();
        }
    }

    //Seekbar methods
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label updates on every progress change, even while safety is off; for example,
        // progress 25 shows 75 percent.
        safetyButtonSeekBarText.setText(getString(R.string.safetymaximum) + ": " + (progress+50) + "%");
        if(seekBar == safetyButtonSeekBar){
            // A limit is sent and stored only while the safety flag is set. fromUser is not
            // checked, so a setProgress from changeVisibleModeStuff that changes the value also
            // resends the limit.
            if(SPCredentials.getBoolForKey(mainActivity.getApplicationContext(), SPCredentialKey.bLASTSAFETY)) {
                sendLimitValue(progress + 50);
                SPCredentials.setIntForKey(mainActivity.getApplicationContext(), SPCredentialKey.iLASTSAFETYVALUE, progress + 50);
            }
        }
    }

    /**
     * Needs no work at touch start; every change is handled in onProgressChanged as it happens.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Needs no work at touch end either, since the last onProgressChanged call has already sent
     * the final value.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
