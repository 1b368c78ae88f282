/*
 * Lets the user pick a province, a city and an oil type from the local database, then returns the
 * choice to the calling activity. onCreate fills the province spinner with distinct province names
 * and preselects the saved province. Each province selection calls updateCities, which reloads the
 * city spinner and reselects the saved city when the saved province is shown. The oil type spinner
 * lists every GasType row, with the saved type preselected. The query button puts gas_type and
 * region_code in the result with RESULT_OK and closes the screen.
 */
package com.fenmevia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.fenmevia.data.City;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.GasType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 条件查询界面
 */
public class InquireUI extends OrmLiteBaseActivity<DatabaseHelper> implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private Spinner provinceSpinner;
    private Spinner citySpinner;
    private Spinner oilTypeSpinner;
    private Button queryButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.inq);

        queryButton = findViewById(R.id.inqBtn);
        queryButton.setOnClickListener(this);

        // The saved province sets the initial selection. If no name matches, the spinner keeps its
        // first entry.
        SharedPreferences prefs = this.getSharedPreferences("fenmevia", 0);
        provinceSpinner = findViewById(R.id.provinceSpinner);
        // Cities are not loaded here. They come from onItemSelected once the province spinner
        // reports its selection, and that handler uses citySpinner, which is assigned on the next
        // line.
        initProvinces(prefs.getString("province", getString(R.string.default_province)));
        citySpinner = findViewById(R.id.citySpinner);

        oilTypeSpinner = findViewById(R.id.oilTypeSpinner);
        initOilTypes();
    }

    /**
     * 根据输入设置取得返回结果
     */
    private void returnSelection() {
        Intent intent = new Intent();
        int gasType = getSelectedOilType();
        // This is null when the selected province has no cities or no province is chosen; the
        // region code is then null and the result page uses the saved area code.
        City city = (City) citySpinner.getSelectedItem();

        // The oil type is always put, falling back to 92 when nothing is selected. The region code
        // extra is put even when it is null, so InqResultUI still finds the key.
        intent.putExtra("gas_type", gasType);
        intent.putExtra("region_code", city == null ? null : city.getRegionCode());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 加载所有油品列表
     */
    private List<GasType> loadGasTypes() {
        try {
            // On a database error an empty list is returned, so the spinner has no entries and
            // getSelectedOilType falls back to 92.
            return getHelper().getGasTypeDao().queryForAll();
        } catch (SQLException ex) {
            Log.e("FP_YLP", ex.getMessage(), ex);
            return new ArrayList<>();
        }
    }

    /**
     * 取得选中的油品类型
     */
    private int getSelectedOilType() {
        GasType gas = (GasType) oilTypeSpinner.getSelectedItem();
        if (gas != null) {
            return gas.getType();
        }
        // 92 is the fallback when the spinner has no selection, the same default used for the
        // saved oilType preference.
        return 92;
    }

    /**
     * 加载所有省份列表
     */
    private String[] loadProvinces() {
        try {
            Dao<City, Integer> dao = getHelper().getCityDao();
            QueryBuilder<City, Integer> query = dao.queryBuilder();
            // Selects only the pname column with DISTINCT, so each returned City carries just a
            // province name and each name appears once.
            PreparedQuery<City> provinceQuery = query.distinct().selectColumns("pname").prepare();
            List<City> cities = dao.query(provinceQuery);
            List<String> provinces = new ArrayList<>();
            for(City city: cities) {
                provinces.add(city.getPname());
            }
            // On a database error the array is empty and the province spinner shows nothing.
            return provinces.toArray(new String[provinces.size()]);
        } catch (SQLException ex) {
            Log.e("FP_YLP", ex.getMessage(), ex);
            return new String[0] ;
        }
    }

    /**
     * 加载某省份下的地级市
     */
    private List<City> loadCities(String province) {
        try {
            // Returns every City row whose pname equals the given province.
            return getHelper().getCityDao().queryForEq("pname", province);
        } catch (SQLException ex) {
            Log.e("FP_YLP", ex.getMessage(), ex);
            // An empty list leaves the city spinner with no selection, so returnSelection sends a
            // null region code.
            return new ArrayList<City>();
        }
    }

    /**
     * 更新城市选择列表
     */
    private void updateCities() {
        // 当省份的选择发生变化时，更新城市
        List<City> cities = loadCities((String) provinceSpinner.getSelectedItem());
        // A new adapter replaces the old one on each province change. The previous city choice is
        // dropped, and the first city is selected unless the loop below finds the saved one.
        ArrayAdapter<City> cityAdapter = new ArrayAdapter<>( this, android.R.layout.simple_spinner_item, cities);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(cityAdapter);

        SharedPreferences prefs = this.getSharedPreferences("fenmevia", 0);
        String lastProvince = prefs.getString("province", getString(R.string.default_province));
        String lastCity = prefs.getString("city", getString(R.string.default_city));

        // The saved city is restored only for the saved province. For example, with saved province
        // A and city B, switching to another province selects its first city, and switching back
        // to A selects B again.
        if (lastProvince.equals(provinceSpinner.getSelectedItem())) {
            for (int i = 0; i < cityAdapter.getCount(); i++) {
                // Matches on the city name, and the first equal name wins.
                if (lastCity.equals(cityAdapter.getItem(i).getCname())) {
                    citySpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Called for each province selection, including the initial one, so the city list always
        // follows the shown province.
        updateCities();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Empties the adapter set in updateCities, so no city of the previous province stays
        // selectable.
        ArrayAdapter<City> cityAdapter = (ArrayAdapter<City>) citySpinner.getAdapter();
        cityAdapter.clear();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.inqBtn) {
            returnSelection();
        }
    }
    /**
     * 加载省份列表
     */
    private void initProvinces(String selected) {
        String[] provinces = loadProvinces();
        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>( this, android.R.layout.simple_spinner_item, provinces);
        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provinceSpinner.setAdapter(provinceAdapter);
        // The listener is set after the adapter, so the selection callbacks that follow load the
        // city list.
        provinceSpinner.setOnItemSelectedListener(this);

        // 设置默认选项
        for(int i = 0; i < provinceAdapter.getCount(); i++) {
            // Only the first name equal to the saved province is selected.
            if (selected.equals(provinceAdapter.getItem(i))) {
                provinceSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * 加载油品列表，并设置默认选项
     */
    private void initOilTypes() {
        SharedPreferences prefs = this.getSharedPreferences("fenmevia", 0);
        // Defaults to 92 when no oilType preference is saved.
        int defaultOilType = prefs.getInt("oilType", 92);
        List<GasType> gastypes = loadGasTypes();
        ArrayAdapter<GasType> gasTypeAdapter = new ArrayAdapter<>( this, android.R.layout.simple_spinner_item, gastypes);
        gasTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        oilTypeSpinner.setAdapter(gasTypeAdapter);
        for(int i = 0; i < gasTypeAdapter.getCount(); i++) {
            GasType type = gasTypeAdapter.getItem(i);
            // The loop does not stop at a match, so when several rows share the type the last one
            // is selected.
            if (type.getType() == defaultOilType) {
                oilTypeSpinner.setSelection(i);
            }
        }
    }

}
