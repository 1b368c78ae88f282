/*
 * Registers a new user account. The register button is enabled only while the agreement box is
 * checked, and tapping it runs validateAndRegister, which shows the first failing check or starts
 * RegisterTask. The task reads the form on the main thread in onPreExecute and posts it to the
 * path passed to execute. showResult then turns the returned code into a message, or closes the
 * screen on success. Gas type choices come from the local GasType table.
 */
package com.fenmevia;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.sync.ApiResponse;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.fenmevia.data.DatabaseHelper;
import com.fenmevia.data.GasType;

import session.UserSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class RegUI extends OrmLiteBaseActivity<DatabaseHelper> implements OnClickListener {
	private TextView statusText = null;
	private EditText userField;
	private EditText passField;
	private EditText repassField;
	private EditText emailField;
	private EditText carField;
	private Spinner oilTypeSpinner;
	private CheckBox agreeCheck;
	private TextView agreementText;
	private Button registerButton;
	private Button cancelButton;

	private static Pattern emailPattern = Pattern
			.compile("\\w+@(\\w+[.])*\\w+");

	/**
	 * Sends one registration request; the service path comes in as params[0].
	 */
	class RegisterTask extends AsyncTask<String, String, Integer> {
		private HashMap<String, Object> registerParams;

		@Override
		protected void onPreExecute() {
			RegUI.this.statusText.setText(R.string.inqprogress);
			// The form is read here, on the main thread.
			registerParams = RegUI.this.buildRegisterParams();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// A null response yields null, which showResult reports as a failed request.
			ApiResponse response = ((ClientApp) RegUI.this.getApplication())
					.getApiClient().postJson(params[0], registerParams);
			if( response == null )
				return null;
			return response.getCode();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			RegUI.this.statusText.setText(values[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer response) {
			RegUI.this.showResult(response);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.reg);

		statusText = (TextView) this.findViewById(R.id.statusTxt);
		
		userField = (EditText) this.findViewById(R.id.userEdit);
		passField = (EditText) this.findViewById(R.id.passEdit);
		repassField = (EditText) this.findViewById(R.id.repassEdit);
		emailField = (EditText) this.findViewById(R.id.emailEdit);
		carField = (EditText) this.findViewById(R.id.carEdit);
		oilTypeSpinner = (Spinner) findViewById(R.id.oilTypeSpinner);
		
		// 是否同意协议
		this.agreeCheck = (CheckBox) this.findViewById(R.id.agmCbx);
		this.agreeCheck.setOnClickListener(this);
		
		this.agreementText = (TextView) this.findViewById(R.id.agmTxt);
		this.agreementText.setOnClickListener(this);
		
		TextView privacyText = (TextView) this.findViewById(R.id.privacyTxt);
		privacyText.setOnClickListener(this);
		
		this.setupOilTypeSpinner();

		// 下一步、取消
		this.registerButton = (Button) this.findViewById(R.id.regBtn);
		this.registerButton.setOnClickListener(this);
		// Stays disabled until the agreement box is checked.
		this.registerButton.setEnabled(false);
		
		this.cancelButton = (Button) this.findViewById(R.id.cancelBtn);
		this.cancelButton.setOnClickListener(this);
	}

	/**
	 * Code 1 means success: a toast, then the screen closes. Codes 3, 4, 7 and 6 get specific
	 * messages, any other code gets the generic failure, and null gets the request-failed text.
	 */
	private void showResult(Integer response) {
		if (response == null) {
			this.statusText.setText(R.string.inqfailed);
		} else {
			int code = response;
			if (code == 1) {
				Toast.makeText(this, getText(R.string.reg_succeed), Toast.LENGTH_SHORT)
						.show();
				finish();
			} else if (code == 3)
				this.statusText.setText(R.string.versionNotSupport);
			else if (code == 4) {
				this.statusText.setText(R.string.simplepassword);
			} else if (code == 7) {
				this.statusText.setText(R.string.userexist);
			} else if (code == 6) {
				this.statusText.setText(R.string.emailexist);
			} else
				this.statusText.setText(getText(R.string.reg_fail));
		}
	}

	/**
	 * Checks run in order and stop at the first failure. Username and password are checked
	 * untrimmed for emptiness and spaces, the email is trimmed for the empty check but matched
	 * untrimmed, and the two passwords are compared after trimming.
	 */
	private void validateAndRegister() {
		// 校验用户名、密码、邮箱和密码输入一致性
		if (userField.getText().toString().equals("")) {
			statusText.setText(R.string.userNotFilled);
		} else if (userField.getText().toString().contains(" ")) {
			statusText.setText(R.string.userNameWithSpace);
		} else if (passField.getText().toString().equals("")) {
			statusText.setText(R.string.passNotFilled);
		} else if (passField.getText().toString().contains(" ")) {
			statusText.setText(R.string.passWithSpace);
		} else if (emailField.getText().toString().trim().equals("")) {
			statusText.setText(R.string.emailNotFilled);
		} else if (!emailPattern.matcher(emailField.getText().toString())
				.matches()) {
			statusText.setText(R.string.emailNotCorrect);
		} else if (!passField.getText().toString().trim()
				.equals(repassField.getText().toString().trim())) {
			statusText.setText(R.string.passIncon);
		} else {
			(new RegisterTask()).execute("/service/user-register.html");
		}
	}
	
	/**
	 * Username, email and password are trimmed; the car model is sent as typed.
	 */
	private HashMap<String, Object> buildRegisterParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("rid", "1");
		params.put("version",//
				UserSession.getInstance().getVersion());

		params.put("username", userField.getText().toString().trim());
		params.put("email", emailField.getText().toString()
				.trim());
		params.put("password", passField.getText().toString()
				.trim());
		
		params.put("gas_type", getSelectedGasType());
		params.put("car_model", carField.getText().toString());
		
		params.put("checksum", "0");
		
		return params;
	}
	
	/**
	 * A database error yields an empty list, which leaves the spinner empty.
	 */
	private List<GasType> loadGasTypes() {
		try {
			Dao<GasType, Integer> dao = this.getHelper().getGasTypeDao();
			return dao.queryForAll();
		} catch (SQLException e) {
			Log.e("FP_YLP", e.getMessage(), e);
		}
		return new ArrayList<GasType>();
	}
	
	/**
	 * Falls back to 92 when nothing is selected, as with an empty list.
	 */
	private int getSelectedGasType() {
		GasType gasType = (GasType) oilTypeSpinner.getSelectedItem();
		return gasType != null ? gasType.getType() : 92;
	}
	
	private void setupOilTypeSpinner() {
		List<GasType> gasTypes = this.loadGasTypes();
		ArrayAdapter<GasType> adapter = new ArrayAdapter<GasType>(this, //
				android.R.layout.simple_spinner_item, //
				gasTypes);
		adapter.setDropDownViewResource(//
				android.R.layout.simple_spinner_dropdown_item);
		oilTypeSpinner.setAdapter(adapter);
		
		// default type is 92
		for( int i = 0; i < adapter.getCount(); i++ ) {
			GasType gasType = adapter.getItem(i);
			if( 92 == gasType.getType() ) {
				oilTypeSpinner.setSelection(i);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch( view.getId() ) {
		case R.id.privacyTxt:
			WebUI.startWithOptions(this, true, false);
			break;
		case R.id.agmTxt:
			WebUI.startWithOptions(this, false, false);
			break;
		case R.id.agmCbx:
			// The button's enabled state follows the box on each tap.
			if( this.agreeCheck.isChecked() )
				this.registerButton.setEnabled(true);
			else
				this.registerButton.setEnabled(false);
			break;
		case R.id.regBtn:
			this.validateAndRegister();
			break;
		case R.id.cancelBtn:
			this.finish();
			break;
		}
	}
}
