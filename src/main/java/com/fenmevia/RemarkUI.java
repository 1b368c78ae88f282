/*
 * Posts a rating and remark for the station whose id arrives as the "uid" extra. The submit button
 * runs PostRemarkTask, which reads the form in onPreExecute, posts it to the comment path and
 * passes the response code to showResult. Code 1 returns RESULT_OK to the caller and closes, and
 * cancel returns RESULT_CANCELED.
 */
package com.fenmevia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.sync.ApiResponse;

import session.UserSession;

import java.util.HashMap;

public class RemarkUI extends Activity implements OnClickListener {

	private TextView statusText;
	private EditText remarkEdit;
	private Spinner ratingSpinner;
	private String stationId;

	class PostRemarkTask extends AsyncTask<String, String, Integer> {
		private HashMap<String, Object> remarkParams;

		@Override
		protected void onPreExecute() {
			RemarkUI.this.statusText.setText(R.string.inqprogress);
			// The form is read here, on the main thread.
			remarkParams = RemarkUI.this.buildRemarkParams();
		}

		@Override
		protected Integer doInBackground(String... params) {
			ApiResponse response = ((ClientApp) RemarkUI.this.getApplication())
					.getApiClient().postJson(params[0], remarkParams);
			if (response == null)
				return null;
			return response.getCode();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			RemarkUI.this.statusText.setText(values[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer result) {
			RemarkUI.this.showResult(result);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.remark);

		// The launching intent must carry extras, since getExtras is used without a null check.
		Bundle extras = this.getIntent().getExtras();
		this.stationId = extras.getString("uid");

		statusText = (TextView) this.findViewById(R.id.statusTxt);
		remarkEdit = (EditText) this.findViewById(R.id.remarkEdit);
		ratingSpinner = (Spinner) findViewById(R.id.ratingSpinner);

		// Default rating index 4, which getRating turns into "50" when item ids equal positions.
		ratingSpinner.setSelection(4);

		((Button) this.findViewById(R.id.ratingBtn)).setOnClickListener(this);
		((Button) this.findViewById(R.id.cancelBtn)).setOnClickListener(this);
	}

	private void showResult(Integer response) {

		// Anything but code 1, including no response, is shown as a failure and the screen stays
		// open.
		if (response == null || response != 1) {
			this.statusText.setText(R.string.inqfailed);
		} else {
			setResult(Activity.RESULT_OK, new Intent().setAction(""));
			finish();
		}
	}

	private void submitRemark() {
		(new PostRemarkTask()).execute("/service/gs-postcomment.html");
	}

	private HashMap<String, Object> buildRemarkParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("rid", "103");//
		params.put("username",//
				UserSession.getInstance().getUsername());
		params.put("login_time",//
				UserSession.getInstance().getLoginTime());
		params.put("uid", stationId);
		params.put("rating", this.getRating());
		params.put("remark", remarkEdit.getText().toString());

		params.put("checksum", "0");

		return params;
	}

	/**
	 * Maps the selected item id to a score in steps of 10: id 0 gives "10" and id 4 gives "50".
	 */
	private String getRating() {
		return String.valueOf((ratingSpinner.getSelectedItemId() + 1) * 10);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ratingBtn:
			this.submitRemark();
			break;
		case R.id.cancelBtn:
			setResult(Activity.RESULT_CANCELED);
			this.finish();
			break;
		}
	}
}
