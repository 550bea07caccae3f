/*
 * Shows the locally stored cloud messages of type forum in a list and opens the post behind a
 * chosen message. Pages of up to 15 are read from CloudStorage, and messages pushed through the
 * WebSocketUtil listener are inserted at the top. Both paths write into the one messages list that
 * MessageAdapter renders, always on the main thread. Tapping a row, or starting with a key_msg_id
 * extra, asks ForumClient for the post detail behind a progress dialog. onPostDetail then either
 * reports the failure or starts PostDetailActivity. The two listeners added in onCreate are
 * removed in onDestroy.
 */
package com.car.control.carlife;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.car.cloud.CloudMessage;
import com.car.cloud.CloudStorage;
import com.car.cloud.NoOpDataListener;
import com.car.cloud.WebSocketUtil;
import com.car.control.BaseActivity;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.MessageManager;
import com.car.control.share.ForumClient;
import com.car.control.share.Post;

import java.util.ArrayList;
import java.util.List;

public class CarLifeMessageActivity extends BaseActivity implements
		ForumClient.PostDetailListener {
	private ListView listView;
	/**
	 * Shared by reference with the adapter, so each change must be followed by
	 * notifyDataSetChanged on the main thread. The sendTime of the last element is the paging
	 * cursor for loadMessages.
	 */
	private List<CloudMessage> messages = new ArrayList<CloudMessage>();
	private MessageAdapter adapter;
	private View emptyView;
	private Handler handler = new Handler();
	private ForumClient shareManager = new ForumClient();
	/**
	 * Shown while a post detail request is running; only onPostDetail dismisses it.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carlife_message);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(this,
					getString(R.string.carlife_message_title));
		}

		progressDialog = new ProgressDialog(this);
		progressDialog
				.setMessage(getString(R.string.progress_forum_detail));

		emptyView = findViewById(R.id.carlife_no_message);
		listView = (ListView) findViewById(R.id.carlife_message_listview);
		adapter = new MessageAdapter(this, messages);
		listView.setAdapter(adapter);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// ignore			
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page once the last row is visible. Below 15 rows, one page size,
				// scrolling never asks for more. While the list stays at the bottom this callback
				// keeps firing, and each call runs another loadMessages query from the current
				// last sendTime.
				if (totalItemCount >= 15 && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
					loadMessages();
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions with no backing message are ignored.
				if (position >= messages.size()) {
					return;
				}
				final CloudMessage msg = messages.get(position);
				// postId is narrowed to int for ForumClient; the reply arrives through
				// onPostDetail.
				shareManager.loadPostDetailAsync((int) msg.postId,
						CarLifeMessageActivity.this);
				progressDialog.show();
			}
		});

		// The first page is loaded before the listeners are added, so a later push is put in front
		// of an already filled list.
		loadMessages();
		WebSocketUtil.getInstance().addListener(messageListener);
		MessageManager.getInstance().addListener(messageCallback);
		
		// -1 means no id was passed. An unknown id or a missing cloud leaves only the list on
		// screen.
		long msgId = getIntent().getLongExtra("key_msg_id", -1);
		CloudStorage cloud = CloudConfig.getCloud();
		if (msgId != -1 && cloud != null) {
			CloudMessage msg = cloud.getMessage(msgId);
			if(msg != null) {
				shareManager.loadPostDetailAsync((int)msg.postId, this);
				progressDialog.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.carlife_message_list, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MessageManager.getInstance().removeListener(messageCallback);
		// Removes both listeners from the singletons so they stop calling into this finished
		// activity.
		WebSocketUtil.getInstance().removeListener(messageListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		if (item.getItemId() == R.id.carlife_message_clear) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.clear_carlife_message_title);
			builder.setMessage(R.string.clear_carlife_message_message);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The screen list is emptied first. Then the stored forum messages and
							// MessageManager's forum entries are cleared, and the reload from the
							// now empty store switches to the empty view. Without a cloud the list
							// is only cleared on screen and stays visible with no rows.
							messages.clear();
							adapter.notifyDataSetChanged();
							
							CloudStorage cloud = CloudConfig.getCloud();
							if (cloud != null) {
								cloud.deleteMessagesByType("forum");
								
								MessageManager.getInstance().clearForumMessages();
								loadMessages();
							}
						}
					});
			builder.setNeutralButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		return true;
	}

	@Override
	public void onPostDetail(final int resultCode, final Post post) {
		// The reply is posted to the handler so the UI work runs on the main thread. The
		// isFinishing check stops a late reply from touching the dialog or starting an activity
		// after the screen is closing.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(isFinishing()) {
					return;
				}
				progressDialog.dismiss();
				
				// Code 500 has its own toast, and it drops the matching forum entry from
				// MessageManager when a post object came back.
				if (resultCode == 500) {
					Toast.makeText(CarLifeMessageActivity.this,
                            R.string.progress_forum_detail_err_no_this, Toast.LENGTH_SHORT).show();
					if (post != null) {
						MessageManager.getInstance().removeForumById(post.postId);
					}

					return;
				}
				// Any other nonzero code, or success with no post, shows the generic error.
				if (resultCode != 0 || post == null) {
                    Toast.makeText(CarLifeMessageActivity.this,
                            R.string.progress_forum_detail_err, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(CarLifeMessageActivity.this, PostDetailActivity.class);
				intent.putExtra("post_list_item", post);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Appends up to 15 forum messages. The query is keyed on the last loaded sendTime, or on -1
	 * when the list is empty. For example, with 15 rows whose last sendTime is T, it asks with
	 * before = T.
	 */
	private void loadMessages() {
		CloudStorage cloud = CloudConfig.getCloud();
		if (cloud == null) {
			return;
		}
		long before;
		if(messages.size() == 0) {
			before = -1;
		}else {
			before = messages.get(messages.size()-1).sendTime;
		}
		List<CloudMessage> append = cloud.getMessages(null, before , 15, "forum");
		if(append != null && append.size() > 0) {
			messages.addAll(append);
			adapter.notifyDataSetChanged();
		}
		
		// Visibility is recomputed even when nothing was added, so an emptied store shows the
		// empty view.
		if(messages.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}else {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	private NoOpDataListener messageListener =  new NoOpDataListener() {
		@Override
		public void onMessage(final CloudMessage msg) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Pushes of other message types are dropped; forum ones go to index 0.
					if(msg.msgType.equals("forum")) {
						messages.add(0, msg);
						
						if(messages.size() > 0) {
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						}else {
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
						
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	};
	
	private MessageManager.MessageListener messageCallback = 
			new MessageManager.MessageListener() {
		@Override
		public void onForum() {
			super.onForum();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Only redraws the existing rows; it does not reload from storage.
					adapter.notifyDataSetChanged();
				}
			});
		}		
	};
}
