/*
 * Lists stored messages of type "system" and keeps the list in step with live updates.
 * loadMessages pages through CloudStorage 15 at a time, continuing after the last item shown, and
 * runs at creation, when scrolling reaches the end and after a clear. Two listeners, added in
 * onCreate and removed in onDestroy, post their work to the handler so list changes happen on the
 * thread that created the activity: one prepends each live system message, the other refreshes the
 * adapter when MessageManager reports a system change. Tapping a row opens the detail screen with
 * that message's id.
 */
package com.car.control.cloud;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudMessage;
import com.car.cloud.WebSocketUtil;
import com.car.cloud.NoOpDataListener;
import com.car.cloud.CloudStorage;
import com.car.control.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageActivity extends BaseActivity {

	private ListView messageList;
	private View emptyView;
	private MessageAdapter adapter;
	/**
	 * Shared by the adapter and every method here; each change must be followed by
	 * notifyDataSetChanged so the list view matches.
	 */
	private List<CloudMessage> messages = new ArrayList<CloudMessage>();
	/**
	 * Bound to the thread that constructs the activity, so posted runnables run there.
	 */
	private android.os.Handler handler = new android.os.Handler();

	private void loadMessages() {
		CloudStorage storage = CloudConfig.getCloud();
		// Without cloud storage nothing loads and visibility is left as the layout set it.
		if (storage == null) {
			return;
		}
		// -1 asks for the first page; otherwise the sendTime of the last item in the list is the
		// cursor for the next page.
		long fromTime = (messages.size() == 0) ? -1 : messages.get(messages.size() - 1).sendTime;
		List<CloudMessage> result = storage.getMessages(null, fromTime, 15, "system");
		// A null or empty page leaves the list unchanged, but visibility is still updated below.
		if (result != null && result.size() > 0) {
			messages.addAll(result);
			adapter.notifyDataSetChanged();
		}
		if (messages.size() > 0) {
			messageList.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			messageList.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	private NoOpDataListener messageListener = new NoOpDataListener() {
		@Override
		public void onMessage(final CloudMessage message) {
			// The socket listener may call from another thread, so the list is touched only inside
			// the posted runnable.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// update view if possible
					if (message.msgType.equals("system")) {
						messages.add(0, message);
						if (messages.size() > 0) {
							messageList.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							messageList.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
						adapter.notifyDataSetChanged();
					}
					return;
				}
			});
		}
	};

	private MessageManager.MessageListener stateListener = new MessageManager.MessageListener() {
		@Override
		public void onSystem() {
			super.onSystem();
			// Only redraws the rows from the current list; no storage reload happens.
			handler.post(new Runnable() {

				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this, getString(R.string.system_message_title));
		}

		emptyView = findViewById(R.id.system_no_message);
		messageList = (ListView) findViewById(R.id.system_message_listview);
		adapter = new MessageAdapter(this, messages);
		messageList.setAdapter(adapter);
		messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// return if less than one page or the end of the list is not reached
				if (totalItemCount < 15 || firstVisibleItem + visibleItemCount < totalItemCount) {
					return;
				}

				// Can fire repeatedly while the end stays visible; each call asks for the page
				// after the current last item, and an empty result changes nothing.
				loadMessages();
			}
		});

		messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
				// Guards any row position past the end of messages.
				if (position >= messages.size()) {
					return;
				}

				// go to detail
				CloudMessage msg = messages.get(position);
				Intent intent = new Intent(SystemMessageActivity.this, SystemMessageDetailActivity.class);
				intent.putExtra("key_msg_id", msg.id);
				startActivity(intent);
			}
		});

		loadMessages();

		// add cloud listener
		WebSocketUtil engine = WebSocketUtil.getInstance();
		engine.addListener(messageListener);

		// add listener
		MessageManager.getInstance().addListener(stateListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.system_message_list, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// remove listener
		MessageManager.getInstance().removeListener(stateListener);

		// remove listener
		WebSocketUtil engine = WebSocketUtil.getInstance();
		engine.removeListener(messageListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			onBackPressed();
		}

		if (id == R.id.system_message_clear) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.clear_system_message_title);
			builder.setMessage(R.string.clear_system_message_message);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The in-memory list is emptied first, so the view clears even with no
					// storage; with storage, stored and MessageManager system messages are removed
					// and loadMessages re-reads, normally showing the empty view.
					messages.clear();
					adapter.notifyDataSetChanged();
					CloudStorage storage = CloudConfig.getCloud();
					if (storage != null) {
						storage.deleteMessagesByType("system");
						MessageManager.getInstance().clearSystemMessages();
						loadMessages();
					}
				}
			});
			builder.setNeutralButton(R.string.cancel, null);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		// Returns true for every item, including unknown ones.
		return true;
	}
}
