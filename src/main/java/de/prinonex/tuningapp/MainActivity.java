/*
 * Main screen with a toolbar and a navigation drawer whose list offers disconnect, setting a
 * six-digit device password, the shop page, a contact e-mail, the imprint and, in demo mode only,
 * a connect entry. MainMenuAdapter supplies the row labels by position and onItemClick acts on the
 * same positions, so the two switches must stay in step. Disconnect and set password need a live
 * Bluetooth connection unless demo mode is stored in SPCredentials. Disconnect and connect both go
 * back to LaunchActivity and finish this screen.
 */
package de.prinonex.tuningapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.hockeyapp.android.CrashManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Suppresses the constant-condition and nullness warnings for the whole class.
 */
@SuppressWarnings("ConstantConditions")
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * The same object as this; the dialog listener uses it to reach the activity.
     */
    private MainActivity self = this;

    /**
     * Matches any single non-digit character; replacing the matches with empty text keeps only the
     * digits of the entered code.
     */
    private final String onlyNumbersRegEx = "\\D";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.checkForCrashes();

        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of WebView content is switched on only from KitKat on, and only
            // when the app is built debuggable.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {

                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        Toolbar toolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);

        if (this.getSupportActionBar() != null) {
            // Hides the activity title in the toolbar.
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Create the main menu list view

        ListView mainMenuListView = findViewById(R.id.mainMenuListView);
        MainMenuAdapter mainMenuAdapter = new MainMenuAdapter(this);
        mainMenuListView.setAdapter(mainMenuAdapter);
        // Taps are handled in onItemClick by row position.
        mainMenuListView.setOnItemClickListener(this);

        DrawerLayout mainDrawerLayout = findViewById(R.id.mainDrawerLayout);

        final ActionBarDrawerToggle mainDrawerToggle = new ActionBarDrawerToggle(this, mainDrawerLayout, toolbar, R.string.open_menu_drawer, R.string.close_menu_drawer) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                // invalidateOptionsMenu asks the system to rebuild the options menu, so it is
                // rebuilt on every drawer close and open.
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                MainActivity.this.invalidateOptionsMenu();
            }
        };

        mainDrawerLayout.addDrawerListener(mainDrawerToggle);

        // Matches the toolbar's drawer indicator to whether the drawer is open right now.
        mainDrawerToggle.syncState();

    }

    @Override
    protected void onResume() {

        super.onResume();

        this.checkForCrashes();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  Create and display Alert Dialog with the detected crashes
    // -----------------------------------------------------------------------------------------------------------------

    private void checkForCrashes() {

        CrashManager.register(this);
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  Handle clicked menu items from main menu
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions match getItem in MainMenuAdapter: 0 disconnect, 1 set password, 2 shop, 3
        // contact, 4 imprint, 5 connect.
        switch (position) {
            case 0: {
                // Allowed only when connected or in demo mode; otherwise a notice is shown and
                // nothing else happens.
                if (!SPBluetooth.INSTANCE(this).mConnected) {
                    if(!SPCredentials.isDemoMode(this.getApplicationContext())) {
                        Toast.makeText(this, this.getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
                        break;
                    }
                }

                // Remove the connection credentials and start again from zero

                SPCredentials.removeKey(this, SPCredentialKey.sPASSWORD);
                // With both keys gone, LaunchActivity finds no password, so after it reconnects it
                // forwards to TypeActivity instead of MainActivity.
                SPCredentials.removeKey(this, SPCredentialKey.sDEVICEADDRESS);

                this.startActivity(new Intent(this, LaunchActivity.class));
                this.finish();
                break;
            }

            case 1: {
                if (!SPBluetooth.INSTANCE(this).mConnected) {
                    if(!SPCredentials.isDemoMode(this.getApplicationContext())) {
                        Toast.makeText(this, this.getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
                        break;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkAlertDialogTheme);
                builder.setTitle(this.getString(R.string.menusetpassword));
                builder.setMessage(this.getString(R.string.setpasswordmessage));
                // A null listener on the negative button simply dismisses the dialog.
                builder.setNegativeButton(getString(R.string.setpasswordcancel), null);

                View savePasswordView = this.getLayoutInflater().inflate(R.layout.content_set_password, null);
                builder.setView(savePasswordView);
                // Declared final so the positive-button listener can read the field when it is
                // tapped.
                final EditText passwordText = savePasswordView.findViewById(R.id.setCodeEditText);

                builder.setPositiveButton(this.getString(R.string.setpasswordccontinue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Every non-digit is stripped before the length check, so "12 34-56"
                        // becomes "123456" and passes, while "12345a" becomes "12345" and is
                        // rejected.
                        String password = passwordText.getText().toString().replaceAll(MainActivity.this.onlyNumbersRegEx, "");

                        // Exactly six digits are required; shorter and longer codes get the same
                        // toast, and nothing is sent or stored.
                        if(password == null || password.length() != 6) {
                            Toast.makeText(self, self.getString(R.string.setpasswordtoshort), Toast.LENGTH_LONG).show();
                        } else {

                            // Save and send the password

                            SPBluetooth.INSTANCE(self).setPassword(password);

                            // Save the password for later app usages

                            SPCredentials.setStringForKey(self, SPCredentialKey.sPASSWORD, password);

                            // Shown right after the password is handed to the Bluetooth helper and
                            // stored.
                            Toast.makeText(self, self.getString(R.string.setpasswordsucceeded), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            }

            case 2: {
                // Show the shop

                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                startActivity(webIntent);
                break;
            }

            case 3: {
                // Show the e-mail view

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                String to[] = {"info@vendor.example"};
                sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
                // With type text/html the chooser offers apps that accept HTML sends; only the
                // recipient is filled in, with no subject or body.
                sendIntent.setType("text/html");
                startActivity(Intent.createChooser(sendIntent, this.getString(R.string.menucontact)));

                break;
            }

            case 4: {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/chiptuning/impressum"));
                startActivity(webIntent);
                break;
            }

            // Only reachable in demo mode, since getCount returns six rows only then; it reopens
            // the splash screen, which polls for a device again.
            case 5: {
                // The demo flag stays stored until LaunchActivity sees a connection and clears it.
                this.startActivity(new Intent(this, LaunchActivity.class));
                this.finish();
                break;
            }
        }
    }

    void toggleBTEnabled(Boolean isOnline) {
    }

    // -----------------------------------------------------------------------------------------------------------------
    //  The content adapter for the main menu listview
    // -----------------------------------------------------------------------------------------------------------------

    private class MainMenuAdapter extends BaseAdapter {

        /**
         * Used only to inflate rows.
         */
        private Context  context;

        MainMenuAdapter(Context context) {

            this.context = context;
        }

        @Override
        public int getCount() {

            // Six rows in demo mode, five otherwise. The sixth row (position 5) is the connect
            // entry, so it exists only in demo mode, and the count is read again each time the
            // list asks.
            return SPCredentials.isDemoMode(MainActivity.this.getApplicationContext()) ? 6 : 5;
        }

        @Override
        public String getItem(int position) {

            // Stays null for any position outside 0 to 5.
            String contentString = null;

            switch (position) {
                case 0: contentString = MainActivity.this.getString(R.string.menudisconnect); break;
                case 1: contentString = MainActivity.this.getString(R.string.menusetpassword); break;
                case 2: contentString = MainActivity.this.getString(R.string.menushop); break;
                case 3: contentString = MainActivity.this.getString(R.string.menucontact); break;
                case 4: contentString = MainActivity.this.getString(R.string.menuimprint); break;
                case 5: contentString = MainActivity.this.getString(R.string.menuconnect); break;
            }

            return contentString;
        }

        @Override
        public long getItemId(int position) {

            // Every row reports id 0; onItemClick uses the position, not this id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Each call inflates row_main and fills its text from getItem.
            View cell = LayoutInflater.from(this.context).inflate(R.layout.row_main, null);
            TextView rowMainTextView = cell.findViewById(R.id.rowMainTextView);

            String contentString = this.getItem(position);
            // A null label leaves the layout's own text in place.
            if (contentString != null) {
                rowMainTextView.setText(contentString);
            }

            return cell;
        }
    }
}
