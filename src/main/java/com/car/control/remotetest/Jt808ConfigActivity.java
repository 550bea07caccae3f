/*
 * Builds one label and one text field for each key of the JSON passed in the intent, in key order.
 * On save it sends only the fields whose text differs from the original value, as a set request
 * through HttpClient, and then closes.
 */
package com.car.control.remotetest;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.control.BaseActivity;
import com.car.control.util.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Shows the DVR's JT808 settings (extra "config", a JSON object) and sends the changed ones back. */
public class Jt808ConfigActivity extends BaseActivity {
	/**
	 * Insertion-ordered, so save walks the fields in the order they were shown.
	 */
	private final Map<String, EditText> fields = new LinkedHashMap<String, EditText>();
	private JSONObject config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jt808_config);
		LinearLayout items = findViewById(R.id.jt808_items);
		try {
			// A missing or malformed extra falls back to an empty object, so no fields are shown.
			config = new JSONObject(getIntent().getStringExtra("config"));
		} catch (Exception e) {
			config = new JSONObject();
		}
		for (Iterator<String> it = config.keys(); it.hasNext(); ) {
			String key = it.next();
			TextView label = new TextView(this);
			label.setText(key);
			EditText edit = new EditText(this);
			edit.setText(config.optString(key));
			items.addView(label);
			items.addView(edit);
			fields.put(key, edit);
		}
		findViewById(R.id.jt808_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		try {
			JSONObject changed = new JSONObject();
			for (Map.Entry<String, EditText> e : fields.entrySet()) {
				String value = e.getValue().getText().toString();
				// Compared as text with the original, so untouched fields are left out. A field
				// that was a number is sent as a Long; text that does not parse throws
				// NumberFormatException, a toast shows it, and the activity stays open. Example:
				// port 7611 edited to 7612 sends {"f":"set","jt808":{"port":7612}}.
				if (!value.equals(config.optString(e.getKey()))) {
					Object old = config.opt(e.getKey());
					changed.put(e.getKey(), old instanceof Number ? (Object) Long.valueOf(value) : value);
				}
			}
			JSONObject jso = new JSONObject();
			jso.put("f", "set");
			jso.put("jt808", changed);
			// With no edits, the request still goes out with an empty jt808 object; finish follows
			// the send call directly.
			HttpClient.getInstance().send(jso.toString());
			finish();
		} catch (JSONException | NumberFormatException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
}
