package de.prinonex.tuningapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows the saved individual modes from aSAVEARRAY as a numbered grid, each item being a JSON
 * array of point values.
 */
public class TimerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Lets the anonymous listeners pass the activity as a Context.
     */
    private TimerActivity self = this;
    private IndividualAdapter individualAdapter;
    /**
     * Empty until updateAdapter runs, so the grid starts with no items.
     */
    private JSONArray adapterArray = new JSONArray();
    private Button addModeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // call parent
        super.onCreate(savedInstanceState);

        // use layout
        setContentView(R.layout.activity_timer);

        // set toolbar as support action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // set activity title
        setTitle(getString(R.string.individual));

        // create a grid and set decoration + adapter
        RecyclerView individualRecyclerView = findViewById(R.id.individualRecyclerView);
        individualRecyclerView.addItemDecoration(new IndividualMarginDecoration(this));
        individualRecyclerView.setHasFixedSize(true);
        // Three columns, matching IndividualMarginDecoration.
        individualRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        individualAdapter = new IndividualAdapter();
        individualRecyclerView.setAdapter(individualAdapter);

        // button to add a new pedal mode
        addModeButton = findViewById(R.id.addModeButton);
        addModeButton.setOnClickListener(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // update list
        individualAdapter.updateAdapter();
    }

    @Override
    public void onClick(View view) {
        if (view == addModeButton) {
            // -1 makes SetTimerActivity append a new item.
            openIndividualEditor(-1);
        }
    }


    /**
     * Opens the individual editor.
     *
     * @param selectedIndex index of the selected item, negative for a new one
     */
    private void openIndividualEditor(final int selectedIndex) {

        // handle non-existing item
        if (selectedIndex < 0) {

            // create intent
            Intent intent = new Intent(this, SetTimerActivity.class);
            intent.putExtra("currentItemIndex", selectedIndex);
            startActivity(intent);
        } else {

            // create alert dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DarkAlertDialogTheme);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.alertactivateoreditmessage));
            // The later call wins, so the dialog can be cancelled.
            builder.setCancelable(true);

            // set neutral button
            builder.setNeutralButton(getString(R.string.alertactivateoreditdelete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // delete selected index
                    List<JSONArray> objects = asList(adapterArray);
                    // An int argument, so this removes by position rather than by object.
                    objects.remove(selectedIndex);

                    // fill adapter array with filtered values
                    JSONArray jsonArray = new JSONArray();
                    for (JSONArray object : objects) {
                        jsonArray.put(object);
                    }

                    // save new data to preferences
                    SPCredentials.setStringForKey(self, SPCredentialKey.aSAVEARRAY, jsonArray.toString());

                    // the active item moves up with the items after the deleted one, and is gone with it
                    int activeIndex = SPCredentials.getIntForKey(self, SPCredentialKey.iLASTINDIVIDUALINDEX);
                    if (selectedIndex <= activeIndex) {
                        SPCredentials.setIntForKey(self, SPCredentialKey.iLASTINDIVIDUALINDEX, selectedIndex == activeIndex ? -1 : activeIndex - 1);
                    }

                    // update adapter
                    individualAdapter.updateAdapter();
                }
            });

            // set negative button
            builder.setNegativeButton(getString(R.string.alertactivateoreditedit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // create intent
                    Intent intent = new Intent(self, SetTimerActivity.class);
                    intent.putExtra("currentItemIndex", selectedIndex);
                    startActivity(intent);
                }
            });

            // set positive button
            builder.setPositiveButton(getString(R.string.alertactivateoreditactivate), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // check if speed buster is connected
                    if (SPBluetooth.INSTANCE(TimerActivity.this).mConnected || SPCredentials.isDemoMode(getApplicationContext())) {

                        // get value of selected item
                        JSONArray valuesArray = individualAdapter.getItemAtIndex(selectedIndex);
                        // Null when selectedIndex is out of range or its entry is not an array.
                        if (valuesArray != null) {

                            // send data
                            try {

                                // create new final values array
                                JSONArray finalValuesArray = new JSONArray();

                                // loop through data points (ignore first)
                                for (int index = 1; index < valuesArray.length(); index++) {

                                    // parse value
                                    int value = Integer.parseInt(valuesArray.get(index).toString());

                                    // send time + value
                                    finalValuesArray.put(index * 1000);
                                    // The first point is skipped and each other point is sent as a
                                    // time and a scaled value; for the defaults this gives
                                    // (1000,112), (2000,337), (3000,562), (4000,787), (5000,1125).
                                    finalValuesArray.put((int) (value * 11.25f));
                                }

                                // set data
                                SPBluetooth.INSTANCE(TimerActivity.this).setTuningValues(finalValuesArray);

                                // set last mode
                                SPCredentials.setStringForKey(getApplicationContext(), SPCredentialKey.sLASTMODE, "individual");
                                // Saved as the last mode; iLASTINDIVIDUALINDEX is what
                                // onBindViewHolder uses to highlight the active item.
                                SPCredentials.setStringForKey(getApplicationContext(), SPCredentialKey.aLASTINDIVIDUALMODE, finalValuesArray.toString());
                                SPCredentials.setIntForKey(getApplicationContext(), SPCredentialKey.iLASTINDIVIDUALINDEX, selectedIndex);

                                // wait a bit before setting mode
                                addModeButton.postDelayed(new Runnable() {
                                    // The mode is set 250 ms after the tuning values, on the UI
                                    // thread, and the screen closes only after that.
                                    @Override
                                    public void run() {

                                        // set mode to 3
                                        SPBluetooth.INSTANCE(TimerActivity.this).setModeValue(3);

                                        // return to main screen
                                        finish();
                                    }
                                }, 250);

                            } catch (Exception e) {

                                // do nothing
                            }
                        }
                    } else {

                        // display not connected message
                        Toast.makeText(self, getString(R.string.alertnotconnectedbt), Toast.LENGTH_LONG).show();
                    }
                }
            });

            // define alert dialog
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Single helper method to convert a given JSONArray to a List<JSONArray>
     *
     */
    private static List<JSONArray> asList(JSONArray jsonArray){

        // get values
        final int length = jsonArray.length();

        // setup list
        final List<JSONArray> result = new ArrayList<>(length);

        // loop through JSON array
        for(int i = 0; i < length; i++){
            // optJSONArray gives null for missing or non-array entries, and those are left out.
            final JSONArray item = jsonArray.optJSONArray(i);

            // if object is found, add to list
            if(null != item){
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Custom margin decorator for three column layout.
     */
    private class IndividualMarginDecoration extends RecyclerView.ItemDecoration {
        private int margin;

        IndividualMarginDecoration(Context context) {
            // The size is in pixels from the dimension resource.
            margin = context.getResources().getDimensionPixelSize(R.dimen.individual_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every side gets the margin, so the gap between neighbouring cells is twice the
            // margin.
            outRect.set(margin, margin, margin, margin);
        }
    }

    /**
     * Adapter for the grid to handle row_individual.xml views.
     */
    private class IndividualAdapter extends RecyclerView.Adapter<IndividualAdapter.IndividualAdapterViewHolder> {

        /**
         * Updates the adapter with new stored data.
         */
        void updateAdapter() {

            // get saved array
            String saveArrayString = SPCredentials.getStringForKey(self, SPCredentialKey.aSAVEARRAY);
            // If nothing is stored, the previous contents are kept.
            if (saveArrayString != null) {

                // parse data
                try {

                    // parse array
                    adapterArray = new JSONArray(saveArrayString);

                } catch (JSONException e) {
                    // If the stored text cannot be parsed, the previous contents are kept.
                    e.printStackTrace();
                }
            }

            // update grid
            notifyDataSetChanged();
        }

        /**
         * Returns data for a given item at index.
         * @param itemIndex Row item index
         * @return JSONArray values
         */
        JSONArray getItemAtIndex(int itemIndex) {

            // init local values
            JSONArray jsonArray = null;

            // try to get value
            try {
                // Throws for an index out of range or an entry that is not an array, and the
                // method then returns null.
                jsonArray = adapterArray.getJSONArray(itemIndex);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // return json array
            return jsonArray;
        }

        @Override
        public IndividualAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // create view
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_individual, parent, false);
            return new IndividualAdapterViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(IndividualAdapterViewHolder holder, final int position) {

            // get currently active item
            int activeIndex = SPCredentials.getIntForKey(getApplicationContext(), SPCredentialKey.iLASTINDIVIDUALINDEX);
            RomanArabicConverter.toRoman(position + 1);

            // set background
            if (activeIndex == position) {
                holder.backgroundView.setBackgroundResource(R.drawable.button_filled_red_not_so_round);
            } else {
                holder.backgroundView.setBackgroundResource(R.drawable.button_filled_gray_not_so_round);
            }

            // set text of number text view to current interval item
            holder.numberTextView.setText(String.valueOf(position + 1));
            // The listener is set on each bind, so it always captures the current position.
            holder.numberTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // open editor
                    openIndividualEditor(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One cell per stored entry, including any that are not arrays.
            return adapterArray.length();
        }

        class IndividualAdapterViewHolder extends RecyclerView.ViewHolder {
            View backgroundView;
            TextView numberTextView;

            IndividualAdapterViewHolder(View view) {
                super(view);

                // initialize views
                backgroundView = view.findViewById(R.id.rowBackgroundView);
                numberTextView = view.findViewById(R.id.rowIndividualText);
            }
        }
    }
}
