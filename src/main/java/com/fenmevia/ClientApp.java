/*
 * Sets up process-wide state when the application starts and hands it to activities, which reach
 * it by casting getApplication() to this class. onCreate fills the UserSession singleton with the
 * version string, the saved login and a location-consent code, creates the LocationService and
 * registers this object as its callback, and finally builds the ApiClient from the stored server
 * address. Later calls such as ensureLocationEnabled and startLocationIfAgreed read the consent
 * code that onCreate left in the session. The location callbacks here only write log lines.
 */
package com.fenmevia;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import callback.LocationCallback;
import location.LocationService;
import session.UserSession;
import app.sync.ApiClient;
import app.util.AppLog;
import app.util.NumberFormatter;

import com.baidu.location.BDLocation;

public class ClientApp extends Application implements LocationCallback
{
    /**
     * Session singleton assigned in onCreate; every method that touches it assumes onCreate has
     * already run.
     */
    private UserSession appSession;
    private ApiClient apiClient;
    private LocationService locationService;

    /**
     * Builds the string as versionCode + ";" + versionName, so code 12 with name "1.3" gives
     * "12;1.3". If the package lookup fails, the empty string is stored instead.
     */
    private void reportVersion()
    {
        String versionInfo = "";

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            String versionName = pInfo.versionName;
            versionInfo = String.valueOf(versionCode) + ";" + versionName;
        }
        catch( Exception e)
        {
            Log.e("FP_YLP", e.getMessage(), e);
        }

        appSession.setAppVersion(versionInfo);
    }

    /**
     * Asks for fine and coarse location together with request code 100; the outcome is delivered
     * to the given activity, not to this class.
     */
    public void requestLocationPermission(Activity main)
    {
        AppLog.debug("检查位置权限");
        Toast.makeText(this, "请检查位置权限是否打开", Toast.LENGTH_LONG).show();

        String[] permList = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        main.requestPermissions(permList, 100);
    }

    public String getCellInfo(TelephonyManager telephonyManager)
    {
        // Returns the fixed text "0,0" without reading the manager; getDeviceInfo appends it as
        // its last two comma-separated slots.
        return 0 + "," + 0;
    }

    @Override
    public void onLocationChanged(String bdTime, int locType, String address, double latitude, double longitude)
    {
        AppLog.debug("onLocationChanged: " + bdTime + "," + locType + "," + address + "," + NumberFormatter.format(latitude) + "," + NumberFormatter.format(longitude));
    }

    public ApiClient getApiClient()
    {
        return apiClient;
    }

    @Override
    public void onGetAddrResult(String provinceName, String cityName, String districtName, String streetName, String streetNumber, String address)
    {
        AppLog.debug("onGetAddrResult: " + provinceName + "," + cityName + "," + districtName + "," + streetName + "," + streetNumber + "," + address);
    }

    /**
     * Returns whatever fix the location service last kept; no new fix is requested here.
     */
    public BDLocation getLocation()
    {
        return this.locationService.getLastLocation();
    }

    public void registerLocationCallback(LocationCallback callback)
    {
        this.locationService.register(callback);
    }

    /**
     * Joins eight Build fields and the two cell slots with commas, giving ten slots when no field
     * itself contains a comma. Any exception leaves the result as the empty string.
     */
    public String getDeviceInfo()
    {
        String deviceInfo = "";
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            deviceInfo = Build.BRAND + "," + Build.MODEL + "," + Build.VERSION.SDK_INT + ","
                    + Build.DEVICE + "," + Build.getRadioVersion() + "," + Build.DISPLAY + ","
                    + Build.MANUFACTURER + "," + Build.BOARD + "," + this.getCellInfo(telephonyManager);
        }
        catch( Exception e)
        {
            Log.e("FP_YLP", e.getMessage(), e);
        }

        return deviceInfo;
    }

    public boolean ensureLocationEnabled()
    {
        if( this.locationService.hasPermission())
        {
            // Consent code 2 (not granted) is lifted to 1 only in the in-memory session; the
            // preference is rewritten on the next onCreate.
            if( appSession.getLocationAgreed() == 2)
            {
                appSession.setLocationAgreed(1);
            }
            this.locationService.startLocating();
            return true;
        }
        else
        {
            AppLog.debug("检查位置权限");
            Toast.makeText(this, "请检查位置权限是否打开", Toast.LENGTH_LONG).show();
            // Opens the system location settings screen. The NEW_TASK flag is needed because this
            // starts from the application context rather than from an activity.
            Intent myIntent = new Intent();
            myIntent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
            return false;
        }
    }

    public boolean isLocationAgreed()
    {
        // Reports whether the location service currently holds the permission, not the stored
        // consent code.
        return this.locationService.hasPermission();
    }

    public void startLocationIfAgreed()
    {
        // Codes 0 (not initialised) and 1 both start updates; only 2 skips them.
        if( appSession.getLocationAgreed() != 2)
        {
            this.locationService.requestLocationUpdates();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        appSession = UserSession.getInstance();
        reportVersion();

        // 开启百度定位服务
        this.locationService = new LocationService(this.getApplicationContext());
        this.locationService.register(this);

        SharedPreferences pref = getSharedPreferences("fenmevia", Context.MODE_PRIVATE);
        appSession.setUsername(pref.getString("username", null));
        appSession.setLoginTime(pref.getString("user_timestamp", null));
        // Falls back to the built-in address when no "server" entry has been saved; ConfigUI
        // writes that entry.
        String serverUrl = pref.getString("server", "http://api.fuelfinder.example");

        // 位置授权状态: 0 未初始化, 1 已授权, 2 未授权
        SharedPreferences.Editor prefEdit = pref.edit();
        // On first launch the code starts at 0. On every later launch it is replaced by the live
        // permission check, so a previously stored value is never carried over.
        if( !pref.contains("location_agreed"))
        {
            prefEdit.putInt("location_agreed", 0);
        }
        else
        {
            prefEdit.putInt("location_agreed", this.isLocationAgreed() ? 1 : 2);
        }
        // Writes the edit synchronously before it is read back into the session on the next line.
        prefEdit.commit();

        appSession.setLocationAgreed(pref.getInt("location_agreed", 0));

        // Built last, from the address read above; getApiClient returns null until this line runs.
        apiClient = new ApiClient(serverUrl, this);

    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTerminate()
    {
        // Stops location updates before handing teardown to the framework.
        this.locationService.stopLocating();
        super.onTerminate();
    }
}
