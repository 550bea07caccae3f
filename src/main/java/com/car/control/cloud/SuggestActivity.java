/*
 * Collects a feedback text and an optional contact, then posts them as JSON to an API server. A
 * click on the send button checks the input and the sign-in state, then starts a FeedbackThread so
 * the network work runs off the UI thread. sendFeedback builds the payload and hands it to
 * callApiServer, which reports the HTTP code and body bytes through a ResponseCallback. The
 * callback turns the result into message 100 or 101 on resultHandler, which shows a toast and, on
 * success, empties both fields.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.control.BaseActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestActivity extends BaseActivity {

	/**
	 * Holds the two strings captured at click time so the request can run on its own thread; each
	 * click starts a new thread.
	 */
	private class FeedbackThread extends Thread {
		private String content;
		private String contact;

		public FeedbackThread(String content, String contact) {
			this.content = content;
			this.contact = contact;
		}

		@Override
		public void run() {
			sendFeedback(this.content, this.contact);
		}
	}

	interface ResponseCallback {
		/**
		 * code is the HTTP status, or -1 when the request failed or the body could not be read, in
		 * which case msg is null and size is 0; otherwise only the first size bytes of msg are
		 * valid.
		 */
		public void onResponse(int code, byte[] msg, int size);
	}

	private EditText suggestEdit;
	private EditText contactEdit;
	private Button sendButton;

	/**
	 * Message 100 means the server accepted the feedback and 101 means any failure; other values
	 * are ignored.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				Toast.makeText(SuggestActivity.this, getString(R.string.setting_suggest_thanks), Toast.LENGTH_SHORT).show();
				// Fields are cleared only on success, so a failed send keeps the text for another
				// try.
				suggestEdit.setText("");
				contactEdit.setText("");
				break;
			case 101:
				Toast.makeText(SuggestActivity.this, getString(R.string.setting_suggest_failed), Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.setting_suggest), getString(R.string.setting_fragment));
		}

		suggestEdit = (EditText) findViewById(R.id.suggest_edit);
		contactEdit = (EditText) findViewById(R.id.contact_edit);

		sendButton = (Button) findViewById(R.id.suggest_send);

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before any check, so it closes even when the send is
				// rejected.
				imm.hideSoftInputFromWindow(suggestEdit.getWindowToken(), 0);

				String suggest = suggestEdit.getText().toString();
				String contact = contactEdit.getText().toString();
				// Only a completely empty suggestion is rejected; whitespace-only text passes, and
				// an empty contact is allowed.
				if (suggest.equals("")) {
					Toast.makeText(SuggestActivity.this, getString(R.string.setting_suggest_blank), Toast.LENGTH_SHORT).show();
					return;
				}

				// The payload reads unionId and nickname from the account, so a signed-out user is
				// stopped here.
				if (!CloudConfig.getAccount().isSignedIn()) {
					Toast.makeText(SuggestActivity.this, getString(R.string.setting_suggest_need_login), Toast.LENGTH_SHORT).show();
					return;
				}

				Toast.makeText(SuggestActivity.this, getString(R.string.setting_suggest_sending), Toast.LENGTH_SHORT).show();

				(new FeedbackThread(suggest, contact)).start();

			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		// Returns true for every item, so all items count as handled; only home navigates back.
		return true;
	}

	private void sendFeedback(String suggest, String contact) {
		JSONObject json = new JSONObject();
		try {
			json.put("from", CloudConfig.getAccount().unionId);
			json.put("username", CloudConfig.getAccount().nickname);
			json.put("content", suggest);
			json.put("cellphone", contact);
		} catch (JSONException e) {
			Log.e("CarSvc_SuggestActivity", "feedbackadd  json err:", e);
			return;
		}

		callApiServer("feedbackadd", json, new ResponseCallback() {
			@Override
			public void onResponse(int code, byte[] msg, int size) {
				try {
					// The body is decoded with the platform default charset, using only the size
					// bytes that were read.
					String result = (null == msg) ? "null" : new String(msg, 0, size);
					// Success needs HTTP 200 and a JSON body whose "ret" is 0; a missing "ret"
					// reads as -1. For example {"ret":0} sends 100, while {"ret":3} is logged and
					// falls through to 101.
					if (code == 200 && msg != null) {
						JSONObject reply = new JSONObject(result);
						if (reply.optInt("ret", -1) == 0) {
							// 成功
							resultHandler.sendEmptyMessage(100);
							return;
						} else {
							Log.w("CarSvc_SuggestActivity", "feedbackadd err:" + result);
						}
					}
				} catch (Exception e) {
					Log.w("CarSvc_SuggestActivity", "feedbackadd exception:", e);
				}
				// Reached on every path except the success return, including parse errors, so the
				// UI gets one result message per request.
				resultHandler.sendEmptyMessage(101);
			}
		});

	}

	private void callApiServer(String method, JSONObject params, ResponseCallback callback) {
		final String urlApi = "http://api-server.example:10000/api/";
		final int BUFFER_SIZE = 16 * 1024;
		String content = null;
		HttpURLConnection connection = null;
		try {
			// The request body is the method name directly followed by the JSON text, with no
			// separator, e.g. feedbackadd{"from":...}.
			content = method + params.toString();
			connection = (HttpURLConnection) (new URL(urlApi)).openConnection();
			connection.setDoOutput(true);
			final byte[] content_byte = content.getBytes();
			// Fixed-length streaming sends a Content-Length header and streams the body instead of
			// buffering it; it has to be set before getOutputStream.
			connection.setFixedLengthStreamingMode(content_byte.length);
			final OutputStream os = connection.getOutputStream();
			os.write(content_byte);
			os.flush();

			int content_length = connection.getContentLength();
			// A missing length (-1), an empty body or one of 16 KB or more is rejected before
			// reading, so an accepted body fits the single buffer.
			if (content_length <= 0 || content_length >= BUFFER_SIZE) {
				callback.onResponse(-1, null, 0);
				Log.e("CarSvc_SuggestActivity", "ContentLength:" + content_length + " err");
				return;
			}
			byte[] buffer = new byte[BUFFER_SIZE]; // 16kb

			int total = 0;
			int ret = 0;
			InputStream is = connection.getInputStream();
			// read may return fewer bytes than asked, so it loops; a 300-byte body might arrive as
			// 200 then 100. It stops at the declared length or at end of stream.
			while (total < content_length && (ret = is.read(buffer, total, BUFFER_SIZE - total)) > 0) {
				total += ret;
			}
			// A stream that ends early gives total below content_length and is reported as -1.
			if (total == content_length) {
				Log.d("CarSvc_SuggestActivity", "Read ContentLength:" + content_length);
				callback.onResponse(connection.getResponseCode(), buffer, total);
			} else {
				callback.onResponse(-1, null, 0);
				Log.w("CarSvc_SuggestActivity", "Unmatch ContentLength:" + content_length + ",read:" + total);
			}
		} catch (Exception e) {
			Log.w("CarSvc_SuggestActivity", "callAPIServer err:", e);
			callback.onResponse(-1, null, 0);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
