/*
 * Shows the gas stations that match an inquiry and lets the user open one. onCreate wires the
 * views and starts ResultInitTask, whose completion opens InquireUI for a result under request
 * code 10. onActivityResult stores the returned oil type and region code in gasType and
 * regionCode, shows the oil type's name and starts StationQueryTask. That task builds its
 * parameters from those two fields, posts the query, reports status text through progress updates
 * and hands the station list to showStations. Tapping a row opens StationUI; if the inquiry screen
 * returns no usable condition, this activity finishes.
 */
package com.fenmevia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import adapter.StationAdapter;
import app.sync.ApiResponse;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.GasStation;
import com.fenmevia.data.GasType;

import session.UserSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * 查询结果页面。
 */
public class InqResultUI extends OrmLiteBaseActivity<DatabaseHelper> implements AdapterView.OnItemClickListener {

    private TextView statusText = null;
    private TextView regionText = null;
    private ListView stationList;
    private ImageButton refreshButton;
    private ImageButton returnButton;

    /**
     * Holds -1 until a condition comes back from the inquiry screen, and the query is started only
     * after it is set.
     */
    private int gasType = -1;
    /**
     * Null means no region was chosen, so getRegionCode falls back to the saved area code.
     */
    private String regionCode = null;
    /**
     * 构建检索参数
     */
    private HashMap<String, Object> buildQueryParams() {
        // Called from StationQueryTask.doInBackground, so it reads gasType, regionCode and the
        // session on the worker thread. Capacity, sort, rid and checksum are fixed string values.
        HashMap<String, Object> params = new HashMap<>();
        params.put("region_code", getRegionCode());
        params.put("gas_type", gasType);
        params.put("capacity", "10");
        params.put("sort", "A");
        params.put("rid", "100");

        // The username and login time are the values LoginUI stores in this session after a
        // successful login.
        UserSession session = UserSession.getInstance();
        params.put("username", session.getUsername());
        params.put("login_time", session.getLoginTime());
        params.put("version", session.getVersion());
        params.put("checksum", "0");
        return params;
    }

    /**
     * 根据油品代码取油品名称
     */
    private String getGasTypeName() {
        try {
            // Looks up GasType rows whose type column equals the current gasType, and only the
            // first match is used.
            List<GasType> list = getHelper().getGasTypeDao().queryForEq("type", gasType);
            if (list != null && !list.isEmpty())
                return list.get(0).getLongName();
            // No matching row gives "N/A", while a database error is logged and falls through to
            // the empty string below.
            return "N/A";
        } catch (SQLException ex) {
            Log.e("FP_YLP", ex.getMessage(), ex);
        }
        return "";
    }

    /**
     * 取得当前的地区代码
     * 当检索条件指定了地区时，使用检索条件的地区，否则使用用户选择的地区
     */
    private String getRegionCode() {
        if (regionCode != null)
            return regionCode;

        // Mode 0 is the private mode. With no saved "areacode" the default "310000" is used, so a
        // query with no region chosen still sends a code.
        SharedPreferences prefs = this.getSharedPreferences("fenmevia", 0);
        return prefs.getString("areacode", "310000");
    }

    /**
     * 展示查询结果
     */
    private void showStations(List<GasStation> stations) {
        // StationQueryTask returns null on any failure, so the previous adapter and rows stay in
        // place while the status text shows the error.
        if (stations == null) return;
        // Each call builds a new adapter over the list, which replaces whatever the previous query
        // showed.
        StationAdapter adapter = new StationAdapter(this, R.layout.inqresitem, stations);
        stationList.setAdapter(adapter);
    }

    /**
     * One query run: the network call and parsing happen in doInBackground, and every view update
     * goes through onPreExecute, onProgressUpdate or onPostExecute on the main thread. The request
     * path is the first execute argument.
     */
    class StationQueryTask extends AsyncTask<String, String, List<GasStation>> {

        @Override
        protected List<GasStation> doInBackground(String... params) {
            ClientApp app = (ClientApp) getApplication();
            // Blocks the worker thread until the reply arrives. A null response counts as a
            // failure and goes to the last branch.
            ApiResponse resp = app.getApiClient().postJson(params[0], buildQueryParams());
            List<GasStation> stations = null;

            if (resp != null && resp.isSuccess()) {
               // The count comes from the response's size field, not from the parsed list. For
               // example, a size of 7 is formatted into the station_retrived text and shown before
               // the list is parsed.
               int size = resp.getIntField("size");
               publishProgress(String.format(getString(R.string.station_retrived), size));
                // Reads the response's stations field into the list that onPostExecute passes to
                // showStations.
                stations = resp.getObjectList("stations", new GasStation());
            } else if (resp != null && resp.getCode() == 3) {
                /* 版本不匹配 */
                publishProgress(getString(R.string.versionNotSupport));
            } else {
                /* 其它查询失败 */
                publishProgress(getString(R.string.inqfailed));
            }
            return stations;
        }

        @Override
        protected void onPreExecute() {
            /* 查询开始，展示查询中提示 */
            statusText.setText(R.string.inqprogress);
        }

        @Override
        protected void onPostExecute(List<GasStation> stations) {
            /* 展示查询结果 */
            showStations(stations);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            /* 更新查询结果状态 */
            statusText.setText(values[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    /**
     * Does no background work, so its only effect is that onPostExecute opens the inquiry screen
     * after onCreate has returned.
     */
    class ResultInitTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String string) {
            openInquire();
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private void openStation(GasStation station) {
        Intent intent = new Intent(this, StationUI.class);
        intent.putExtra("station", station);
        startActivity(intent);
    }

    private void openInquire() {
        Intent intent = new Intent(this, InquireUI.class);
        // onActivityResult accepts a returned condition only under request code 10. The refresh
        // button and the menu item reuse this path, so each new search replaces gasType and
        // regionCode.
        startActivityForResult(intent, 10);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome closes this page. That includes the user backing out, a different
        // request code or missing extras.
        boolean done = false;
        /* 从检索界面回传过来的检索条件 */
        if (resultCode == RESULT_OK && requestCode == 10 && data != null) {
            Bundle extras = data.getExtras();
            // Both keys must be present. A region_code key that holds null still counts, and
            // getRegionCode then uses the saved area code.
            if (extras.containsKey("gas_type") && extras.containsKey("region_code")) {
                gasType = extras.getInt("gas_type");
                regionCode = extras.getString("region_code");
                // This text view shows the long name of the oil type, looked up in the local
                // database.
                regionText.setText(getGasTypeName());

                // Started only after both fields are set above, because the task reads them when
                // it builds its parameters.
                new StationQueryTask().execute("/service/gs-inquire.html");
                done = true;
            }
        }
        /* 用户没有提交请求，返回主页 */
        if (!done) {
            statusText.setText(R.string.no_inquire_request);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView below, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.inqres);
        statusText = findViewById(R.id.statusTxt);
        regionText = findViewById(R.id.crTxt);
        stationList = findViewById(R.id.inqResList);
        // Row taps go to onItemClick, which opens the tapped station.
        stationList.setOnItemClickListener(this);

        refreshButton = findViewById(R.id.inqresRefresh);
        returnButton = findViewById(R.id.inqresReturn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInquire();
            }
        });
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both texts stay empty until a query reports its status and an oil type name.
        statusText.setText("");
        regionText.setText("");

        // The page does not query with a default condition. It opens the inquiry screen straight
        // away through this task.
        new ResultInitTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inquire_menu, menu);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the GasStation objects that were handed to showStations.
        GasStation station = (GasStation) parent.getItemAtPosition(position);
        openStation(station);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.inquire)
            openInquire();

        // The inquire item is handled here and is still passed to the superclass, whose return
        // value is used.
        return super.onOptionsItemSelected(item);
    }
}
