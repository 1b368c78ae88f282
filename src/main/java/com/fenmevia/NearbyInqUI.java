/*
 * Collects an oil type and a search radius for a nearby search and returns them to the caller.
 * onCreate takes the starting oil type and distance from the launching intent, or from the saved
 * preferences when they are absent. It fills the oil type spinner with the database rows plus an
 * added first entry of type -1. On submit, the distance text is parsed as kilometres. A value from
 * 1 to 50 is returned in metres together with the selected type; anything else shows a dialog and
 * keeps the screen open.
 */
package com.fenmevia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.GasType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NearbyInqUI extends OrmLiteBaseActivity<DatabaseHelper> implements View.OnClickListener {

    private Spinner oilTypeSpinner;
    private EditText distanceEdit;
    private Button searchButton;

    /**
     * These are starting values only. After onCreate, the spinner and the text field hold the
     * current choice.
     */
    private int gasType;
    private int distance;

    private void submitSearch() {
        int distanceKm = readDistance();
        // The bounds are inclusive: 1 and 50 pass, while 0 shows the dialog, and readDistance also
        // returns 0 for unreadable text.
        if (distanceKm < 1 || distanceKm > 50) {
            AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
            msgBox.setMessage(R.string.aroundNotInRange);
            msgBox.setTitle(R.string.prompt);
            msgBox.setPositiveButton(
                    R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            msgBox.create().show();
        } else {
            Intent intent = new Intent();
            intent.putExtra("gas_type", getSelectedOilType());
            // Converted to metres, so an input of 12 returns 12000.
            intent.putExtra("distance", distanceKm * 1000);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.nearbyinq);

        searchButton = findViewById(R.id.nearbyBtn);
        searchButton.setOnClickListener(this);

        SharedPreferences prefs = this.getSharedPreferences("fenmevia", 0);
        Bundle extras = getIntent().getExtras();
        // A value missing from the extras, or with no extras at all, comes from the preferences.
        gasType = extras != null && extras.containsKey("gas_type") ? extras.getInt("gas_type") : prefs.getInt("oilType", 92);
        // The value is shown in the text field as it is, with a default of 5.
        distance = extras != null && extras.containsKey("distance") ? extras.getInt("distance") : prefs.getInt("around", 5);

        oilTypeSpinner = findViewById(R.id.oilTypeSpinner);
        initOilTypes(gasType);

        distanceEdit = findViewById(R.id.aroundEdit);
        distanceEdit.setText(String.valueOf(distance));
    }

    private List<GasType> loadGasTypesWithAll() {
        try {
            List<GasType> list = getHelper().getGasTypeDao().queryForAll();
            // An extra entry with type -1 and an empty short name, labelled from station_only, is
            // inserted first. It is not stored in the database.
            GasType stationOnly = new GasType();
            stationOnly.setLongName(getString(R.string.station_only));
            stationOnly.setName("");
            stationOnly.setType(-1);
            list.add(0, stationOnly);
            return list;
        } catch (SQLException ex) {
            Log.e("FP_YLP", ex.getMessage(), ex);
            // On a database error the list is empty and does not even hold the extra entry.
            return new ArrayList<>();
        }
    }

    private int readDistance() {
        try {
            // Blank, non-numeric or out-of-int-range text throws and falls through to 0.
            return Integer.parseInt(distanceEdit.getText().toString().trim());
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * 取得选中的油品类型
     */
    private int getSelectedOilType() {
        GasType gas = (GasType) oilTypeSpinner.getSelectedItem();
        if (gas != null) {
            return gas.getType();
        }
        // 92 is returned only when the spinner has no selection, for example after a database
        // error left it empty.
        return 92;
    }

    /**
     * 加载油品列表，并设置默认选项
     */
    private void initOilTypes(int defaultOilType) {
        List<GasType> gastypes = loadGasTypesWithAll();
        ArrayAdapter<GasType> gasTypeAdapter = new ArrayAdapter<>( this, android.R.layout.simple_spinner_item, gastypes);
        gasTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        oilTypeSpinner.setAdapter(gasTypeAdapter);
        for(int i = 0; i < gasTypeAdapter.getCount(); i++) {
            GasType type = gasTypeAdapter.getItem(i);
            // A starting type of -1 selects the added first entry. The loop does not stop at a
            // match, so the last row with the type wins.
            if (type.getType() == defaultOilType) {
                oilTypeSpinner.setSelection(i);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nearbyBtn) {
            submitSearch();
        }
    }
}
