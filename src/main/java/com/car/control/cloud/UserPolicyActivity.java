/*
 * Shows a policy page in a WebView, with the title and back label taken from the launching
 * intent's "title" and "from" extras when given. Which page loads depends on CloudConfig:
 * international or English setups get a fixed page, and others get a default page that a "url"
 * extra can replace.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.carassist.carcloud.R;

import com.car.control.BaseActivity;

public class UserPolicyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_faqs);

		String argUrl = getIntent().getStringExtra("url");
		String argTitle = getIntent().getStringExtra("title");
		int from = getIntent().getIntExtra("from", 0);

		String textBack = getString(R.string.setting_fragment);
		// Only from == 1 swaps in the fixed back label; any other value, including the default 0,
		// keeps the settings string.
		if (from == 1) {
			textBack = "返回";
		}

		String textTitle = getString(R.string.setting_user_policy);
		if (argTitle != null) {
			textTitle = argTitle;
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, textTitle, textBack);
		}

		WebView faqs = (WebView) findViewById(R.id.faqs_webview);
		// In this branch the "url" extra is ignored.
		if (CloudConfig.getInstance().isInternational() || CloudConfig.getInstance().isEnglishLanguage()) {
			faqs.loadUrl("http://web-server.example/userpolicy.html");
		} else {
			String url = "http://web-server.example/userpolicy_cn.html";
			if (argUrl != null) {
				url = argUrl;
			}
			faqs.loadUrl(url);

		}

		faqs.setWebViewClient(new WebViewClient() {
			// Loading each clicked link in the same WebView keeps navigation on this screen
			// instead of passing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		faqs.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress is only logged; the screen shows no progress indicator.
				Log.i("UserPolicyActivity", "onProgressChanged:" + "newProgress = " + newProgress);
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
		}

		return true;
	}
}
