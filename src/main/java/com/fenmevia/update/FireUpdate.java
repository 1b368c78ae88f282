/*
 * Checks a remote endpoint for a newer build as soon as the screen is created and reports the
 * outcome to the activity that started it. onCreate reads the package name, version code and
 * version name. UpdateCheckTask sends these off the UI thread together with network operator
 * details, and hands the response body to handleUpdateResponse on the UI thread. The body is
 * parsed into key/value pairs whose code value selects an upgrade dialog, a latest-version message
 * or a failure message. The dialog and the quit button finish the activity with a result; an
 * accepted upgrade returns RESULT_OK with the link under updateLink.
 */
package com.fenmevia.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenmevia.ClientApp;
import com.fenmevia.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FireUpdate extends Activity implements View.OnClickListener {

	/**
	 * Filled in onCreate before the task starts. If the package lookup fails, name and code stay
	 * null and 0 and are sent that way.
	 */
	private String packageName = null;
	private String versionName = null;
	private int versionCode = 0;
	private Button quitButton;
	private TextView statusText;

	class UpdateCheckTask extends AsyncTask<String, String, String> {

		private String charset = "GB2312";

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... arg0) {

			String version = "0.2";
			String url = "https://updates.example/update/check.php";

			String response;

			try {

				Map<String, Object> reqMap = new HashMap<String, Object>();
				reqMap.put("version", version);
				reqMap.put("package", packageName);
				reqMap.put("name", versionName);
				reqMap.put("code", "" + versionCode);

				// The operator code and country ISO from the telephony service are sent with the
				// request.
				final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				reqMap.put("networkOperator", tm.getNetworkOperator());
				reqMap.put("networkCountry", tm.getNetworkCountryIso());

				reqMap.put("checksum", "0");

				// The map goes to the application's API client, and the returned body becomes the
				// task result.
				response = ((ClientApp) getApplication()).getApiClient().executeForBody(url,
						reqMap);

			} catch (Exception e) {
				Log.e("FP_YLP", e.getMessage(), e);
				// Any failure yields null, which handleUpdateResponse also treats as failure, so
				// the failure text is set twice.
				response = null;
				publishProgress(getString(R.string.update_check_fail));
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			handleUpdateResponse(result);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			statusText.setText(values[0]);
		}

		@Override
		protected void onPreExecute() {
			statusText.setText(R.string.update_checking);
		}
	}

	private void handleUpdateResponse(final String body) {

		if (body == null || body.equals("")) {
			statusText.setText(R.string.update_check_fail);
			return;
		}

		ArrayList<UpdateEntry> all = UpdateParser.parseAll(body);
		HashMap<String, String> configuration = new HashMap<String, String>();

		for (int i = 0; i < all.size(); i++) {
			UpdateEntry e = all.get(i);
			// Later duplicate keys overwrite earlier ones, so code=1,code=0 ends with code 0.
			configuration.put(e.getKey(), e.getValue());
		}

		String code = configuration.get("code");

		// Code 0 offers the upgrade, code 1 means current, and a missing or other code counts as
		// failure. A missing link still shows the dialog and passes null as the link.
		if ("0".equals(code)) { // new version found
			String redirectUrl = configuration.get("link");
			buildUpdateDialog(redirectUrl).show();
		} else if ("1".equals(code)) { // no updates
			statusText.setText(R.string.update_is_latest);
		} else { // unknown errors, no way to handle it.
			statusText.setText(R.string.update_check_fail);

		}
	}

	private AlertDialog buildUpdateDialog(final String redirectUrl) {
		AlertDialog.Builder builder;
		AlertDialog dialog;

		builder = new AlertDialog.Builder(FireUpdate.this);

		DialogInterface.OnClickListener acceptedListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				Intent data = new Intent();
				data.putExtra("updateLink", redirectUrl);
				setResult(RESULT_OK, data);
				finish();
			}
		};

		DialogInterface.OnClickListener canceledListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				setResult(RESULT_CANCELED);
				finish();
			}
		};

		// The dialog is not cancelable, so the user must press a button. Both buttons set a result
		// before finishing.
		builder.setTitle(R.string.update_title)
				.setCancelable(false)
				.setMessage(R.string.update_new_version_upgrade_confirm)
				.setPositiveButton(R.string.update_confirm, acceptedListener)
				.setNegativeButton(R.string.update_cancel, canceledListener);
		dialog = builder.create();
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);

		try {
			this.packageName = getPackageName();
			PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
			this.versionCode = pi.versionCode;
			this.versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("UPDATER", e.getMessage(), e);
		}

		statusText = (TextView) findViewById(R.id.updateTxt);
		quitButton = (Button) findViewById(R.id.uQuitBtn);

		quitButton.setOnClickListener(this);

		// Runs once per onCreate, so a recreated activity checks again.
		new UpdateCheckTask().execute();

	}

	@Override
	public void onClick(View arg0) {
		// The quit button is the only registered click source, so any click ends with
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
	}

}
