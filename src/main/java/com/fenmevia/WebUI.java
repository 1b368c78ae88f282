/*
 * Shows one of two fixed web pages in a WebView with JavaScript on. The privacy policy loads when
 * the "open_privacy_url" extra is present, otherwise the agreement. A confirm button appears only
 * when "WEBUI_SHOW_CONFIRM_BTN_KEY" is present. Both static launchers set these same extras, and
 * both buttons just close the screen.
 */
package com.fenmevia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.fenmevia.data.DatabaseHelper;

public class WebUI extends OrmLiteBaseActivity<DatabaseHelper> implements OnClickListener {

	private TextView titleTxt;

	/**
	 * The url is not passed on. Only a case-insensitive match with the privacy page sets the
	 * privacy extra, and any other url, including null, opens the agreement page.
	 */
	public static void startUrl(Context context, String url, boolean withBtn) {
		Intent i = new Intent(context, WebUI.class);
		if (url != null && "http://www.fuelsite.example/privacy-policy.html".equalsIgnoreCase(url)) {
			i.putExtra("open_privacy_url", 1);
		}
		if (withBtn) {
			i.putExtra("WEBUI_SHOW_CONFIRM_BTN_KEY", 1);
		}
		context.startActivity(i);
	}

	public static void startWithOptions(Context context, boolean privacyPage, boolean showConfirm) {
		Intent i = new Intent(context, WebUI.class);
		if (privacyPage) {
			i.putExtra("open_privacy_url", 1);
		}
		if (showConfirm) {
			i.putExtra("WEBUI_SHOW_CONFIRM_BTN_KEY", 1);
		}
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.setContentView(R.layout.web);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		titleTxt = (TextView) findViewById(R.id.titleTxt);
		Bundle extras = getIntent().getExtras();
		// Only the presence of a key is tested, so any value works.
		boolean openPrivacyUrl = extras != null && extras.containsKey("open_privacy_url");
		if (openPrivacyUrl) {
			titleTxt.setText("隐私政策");
			webView.loadUrl("http://www.fuelsite.example/privacy-policy.html");
		} else {
			webView.loadUrl("http://www.fuelsite.example/agreement.html");
		}
		Button confirmBtn = (Button) findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(this);
		Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(this);
		boolean showConfirmBtn = extras != null && extras.containsKey("WEBUI_SHOW_CONFIRM_BTN_KEY");
		// Cancel always stays visible; confirm is hidden unless the launcher asked for it.
		if (!showConfirmBtn) {
			confirmBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons finish without setting a result, so a caller can't tell confirm from
		// cancel.
		switch (v.getId()) {
		case R.id.confirmBtn:
			WebUI.this.finish();
			break;
		case R.id.cancelBtn:
			WebUI.this.finish();
			break;
		default:
			break;
		}
	}
}
