/*
 * Shows a fixed FAQ web page in the layout's WebView, under an action bar with an up indicator.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.carassist.carcloud.R;

import com.car.control.BaseActivity;

public class FAQsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faqs);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.setting_faqs), getString(R.string.setting_fragment));
		}

		WebView faqs = (WebView) findViewById(R.id.faqs_webview);
		// Links the page follows load in this same WebView instead of being handed to another app.
		faqs.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		faqs.loadUrl("http://web-server.example/faqs.html");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up button behaves like back; any other item is still reported as handled,
			// because true is returned.
			onBackPressed();
		}
		return true;
	}
}
