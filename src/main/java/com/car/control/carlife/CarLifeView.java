/*
 * A pager page that lists forum posts from ForumClient in a pull-to-refresh list, asking for 20 at
 * a time. A load runs in initViews, on pull-down, on pull-up, when an idle scroll stops at the
 * last row, and in onPageShow when key_car_file_post is set. Pull-down, onPageShow and the first
 * load ask from time 0; pull-up and the idle-scroll load page from the time of the adapter's last
 * post, or from 0 when it is empty. ForumClient's replies to onPostListLoaded and onPostDeleted
 * only send codes to CarLifeHandler, and all list and footer changes happen there, after one
 * second for successful loads. The handler reaches the view through the static weak instanceRef.
 */
package com.car.control.carlife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.car.cloud.ChatRecord;
import com.car.control.CarControlActivity;
import com.car.control.IPagerView;
import com.car.control.cloud.DeviceDialogs;
import com.car.control.cloud.MessageManager;
import com.car.control.share.Attachment;
import com.car.control.share.ForumClient;
import com.car.control.share.Post;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CarLifeView extends IPagerView implements ForumClient.PostListListener,
		ForumClient.PostDelListener {
	/**
	 * Static, so it refers to the most recently built CarLifeView. The handler and
	 * updateLastUpdatedTime go through it instead of this.
	 */
	static WeakReference<CarLifeView> instanceRef;
	private PullToRefreshListView pullToRefreshList;
	private PostListAdapter adapter;
	private TextView emptyText;
	private ProgressBar progressBar;
	private LinearLayout loadingLayout;
	private static SharedPreferences preferences;
	/**
	 * Field initializers run before any constructor body, so this sets instanceRef before
	 * initViews reads it at the getLoadingLayoutProxy call.
	 */
	CarLifeHandler handler = new CarLifeHandler(this);
	private ForumClient shareManager = new ForumClient();
	private View footerView;
	private TextView footerText;
	/**
	 * onActivityResult writes the returned counters into this same object, so it must still be the
	 * post sent with request 1001.
	 */
	private Post selectedPost;
	private ShareView shareView;
	private View curView = null;
	/**
	 * True only during a fling; idle and finger drag both clear it.
	 */
	private boolean isScrolling = false;
	
	public CarLifeView(Context context) {
		super(context);
		initViews();
	}

	public CarLifeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public CarLifeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	// 获取当前车生活界面是否处于滚动状态，
	public boolean getOnScrollState() {
		return isScrolling;
	}

	@Override
	public String getTitle() {
		return getContext().getString(R.string.tab_car_life);
	}
	
	// 记录当前显示的车生活子界面，返回时由 hideCurView 隐藏。
	public void setCurCarLifeView(View view) {
		curView = view;
	}

	// 设置车生活界面是否处于滚动状态
	public void setOnScrollState(boolean state) {
		isScrolling = state;
	}
	
	public void setRoadListView2Top() {
		// Jumps to the first row only when there is data.
		if(adapter.getCount() != 0) {
			ListView list = pullToRefreshList.getRefreshableView();
			list.setSelection(0);			
		}
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.car_life_view, this);

		emptyText = (TextView) view.findViewById(android.R.id.empty);
		progressBar = (ProgressBar) view.findViewById(android.R.id.progress);
		loadingLayout = (LinearLayout) view.findViewById(R.id.loading);
		footerView = inflater.inflate(R.layout.header_footer, null);
		footerText = (TextView) footerView.findViewById(R.id.header_footer_textview);
		pullToRefreshList = (PullToRefreshListView) view
				.findViewById(R.id.onroad_postlist);
		ListView list = pullToRefreshList.getRefreshableView();
		// The footer cannot be selected (false). The handler shows or hides it by item count.
		list.addFooterView(footerView, null, false);

		pullToRefreshList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Click positions count the list's header rows, so the header count is
						// subtracted first. For example, with one header, position 3 is adapter
						// item 2.
						selectedPost = (Post) adapter.getItem(position - ((ListView) parent).getHeaderViewsCount());
						if (selectedPost == null) {
							return;
						}

						// A post whose first attachment is null is not opened.
						Attachment firstAtt = selectedPost.attachments.get(0);
						if (firstAtt == null) {
							return;
						}

						// Request 1001 lets onActivityResult copy views, upCount and commentCount
						// back into the post.
						Intent intent = new Intent(getContext(), PostDetailActivity.class);
						intent.putExtra("post_list_item", selectedPost);
						((Activity) getContext()).startActivityForResult(intent, 1001);
					}
				});

		adapter = new PostListAdapter(getContext(), shareManager, this);
		pullToRefreshList.setAdapter(adapter);
		pullToRefreshList.setVisibility(View.GONE);

		pullToRefreshList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						loadingLayout.setVisibility(View.GONE);
						// An empty adapter has no last post to page from, so it asks from time 0.
						if (adapter.getCount() == 0) {
							shareManager.loadPostListAsync(getContext(), 1,
									0L, 20, 1);
						} else {
							Log.d("CarLifeView", "pull up send timestamp:"
											+ ((Post) adapter.getItem(adapter.getCount() - 1)).time);
							shareManager.loadPostListAsync(getContext(), 1,
									((Post) adapter.getItem(adapter.getCount() - 1)).time,
									20, 1);
						}
					}

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						loadingLayout.setVisibility(View.GONE);
						// Type 0, which the handler treats as clearing the adapter and filling it
						// again.
						shareManager.loadPostListAsync(getContext(), 1,
								0L, 20, 0);
					}
				});

		// 给车生活页面添加滚动监听事件，主要目的是根据不同的滚动状态，定制滚动刷新的效果。
		pullToRefreshList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Pull-to-refresh is enabled only while idle; a drag or a fling turns the
					// gesture off.
					pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					setOnScrollState(false);
					// listview 滚动到最底端，加载更多数据。
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// getCount includes the footer row, so the load starts when the footer
						// itself becomes the last visible row.
						Log.d("CarLifeView", "load more data...");
						if (adapter.getCount() == 0) {
							shareManager.loadPostListAsync(getContext(), 1,
									0L, 20, 1);
						} else {
							Log.d("CarLifeView", "pull up send timestamp:"
											+ ((Post) adapter.getItem(adapter.getCount() - 1)).time); 
							shareManager.loadPostListAsync(getContext(), 1,
									((Post) adapter.getItem(adapter.getCount() - 1)).time,
									20, 1);
						}
					} else {
						// 未滚动到底部时，只刷新列表。
						adapter.notifyDataSetChanged();
					}
					
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
					setOnScrollState(true);// 快速滑动时，设置滚动标志为 true；
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
					setOnScrollState(false);// 手指拖动时，设置滚动标志为 false；
					// Each drag puts back the footer text that case 257 may have switched to the
					// other string.
					footerText.setText(getContext().getString(R.string.msg_pullup_carlife_more));
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// 车生活中，"下拉刷新"提示信息的显示，必须对每一次刷新后的时间进行标识，在此直接采用sharedpreference进行字段
		// 跟踪。
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Sets the label on the pull-up end (false, true); updateLastUpdatedTime sets the
		// pull-down end (true, false).
		instanceRef.get().pullToRefreshList.getLoadingLayoutProxy(false, true)
				.setLastUpdatedLabel(getContext().getString(
						R.string.msg_pullup_carlife_more));

		shareManager.setPostListListener(this);
		shareManager.setPostDelListener(this);
		// The first load is type 0, a full replace.
		shareManager.loadPostListAsync(getContext(), 1, 0L,
				20, 0);
	}

	public void openPostDetail(int position) {
		// Unlike the click listener, no header offset is taken off here, and the detail screen is
		// asked to auto-play.
		selectedPost = (Post) adapter.getItem(position);
		if (selectedPost == null)
			return;

		Attachment firstAtt = selectedPost.attachments.get(0);
		if (firstAtt == null)
			return;

		Intent intent = new Intent(getContext(), PostDetailActivity.class);
		intent.putExtra("post_list_item", selectedPost);
		intent.putExtra("post_auto_play", true);
		((Activity) getContext()).startActivityForResult(intent, 1001);
	}
	
	@Override
	public void onPageShow() {
		MessageManager.getInstance().addListener(messageCallback);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The cling shows whenever key_car_cling is unset or true.
		if(preferences.getBoolean("key_car_cling", true)) {
			((CarControlActivity)getContext()).showCling(R.id.car_cling, null, false, 0);
		}
		// One-shot flag: it starts a full reload and is then cleared with a synchronous commit.
		if (preferences.getBoolean("key_car_file_post", false)) {
			shareManager.loadPostListAsync(getContext(), 1, 0L,
					20, 0);
			 SharedPreferences.Editor editor = preferences.edit();
			 editor.putBoolean("key_car_file_post", false);
			 editor.commit();
		}
	}
	
	@Override
	public void onPageHide() {
		// Pairs with the addListener in onPageShow, so menu refreshes happen only while the page
		// is shown.
		MessageManager.getInstance().removeListener(messageCallback);
	}
	
	@Override
	public boolean hideCurView() {
		// Returns true only when a sub-view was showing and has been hidden; curView is cleared,
		// so a second call returns false.
		if(curView != null) {
			curView.setVisibility(View.GONE);
			setCurCarLifeView(null);
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void onShareViewCreated(View view) {
		shareView = (ShareView) view.findViewById(R.id.share_view);
		shareView.setCarLifeView(this);
		adapter.setShareView(shareView);
		adapter.setCarLifeView(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onCreateMenu(MenuInflater menuInflater, Menu menu) {
		menuInflater.inflate(R.menu.car_life, menu);

		// The entry from get(3) is cast to a ChatRecord list without a check. A non-empty one
		// shows the unread badge on the message item, posted so it runs after this method returns
		// and the menu is in place.
		List<ChatRecord> carLifeMessage = (List<ChatRecord>) MessageManager.getInstance()
				.getMessages().get(3);
		if (carLifeMessage != null && carLifeMessage.size() > 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					DeviceDialogs.showUnreadBadge(getContext(),
							R.id.carlife_message);
				}
			});
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.carlife_message) {
			Intent intent = new Intent(getContext(), CarLifeMessageActivity.class);
			getContext().startActivity(intent);
			return true;
		}
		return false;
	}

	@Override
	public void onPostListLoaded(ArrayList<Post> posts, int loadType, int result) {
		// Result 0 sends 257 for an empty list or 256 for posts, with loadType in arg1 and a
		// one-second delay; -1 sends 258 at once. Other result codes send nothing, so the refresh
		// indicator is not completed.
		if (result == 0) {
			Message msg = new Message();
			msg.obj = posts;
			msg.arg1 = loadType;
			if (posts.size() == 0){
				msg.what = 257;
			}else{
				msg.what = 256;
			}
			handler.sendMessageDelayed(msg, 1000);
		} else if (result == -1) {
			handler.sendEmptyMessage(258);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The returned counters are written into selectedPost in place, and then the list is
		// redrawn.
		if (requestCode == 1001
				&& resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			selectedPost.views = bundle.getInt("postviews");
			selectedPost.upCount = bundle.getInt("postup");
			selectedPost.commentCount = bundle.getInt("postcomments");
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPostDeleted(int result, int position) {
		if (result == 0) {
			// On success the post leaves the adapter and its cached list entry, keyed by
			// updatedAt, is deleted; 259 redraws. A null removal sends nothing, and a failure only
			// logs through 260.
			Post post = adapter.removeItem(position);
			if (post != null) {
				shareManager.deleteCachedPostList(getContext(), 1, post.updatedAt);
				handler.sendEmptyMessage(259);
			}
		} else{
			handler.sendEmptyMessage(260);
		}
	}

	public static String formatTime(long time) {
		// Formats epoch milliseconds as year-month-day hour:minute in the device time zone;
		// Locale.US fixes the digit form.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.US);
		return format.format(new Date(time));
	}

	private void invalidateMenu() {
		int currentApiVersion = android.os.Build.VERSION.SDK_INT;
		// The menu is only rebuilt on API level 14 and newer.
		if (currentApiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			((CarControlActivity)getContext()).invalidateOptionsMenu();
		}
	}

	private void updateLastUpdatedTime() {
		// The new stamp is stored, read back and added after the pull-down time string as the
		// pull-down end's label.
		preferences.edit().putLong("updated_at", System.currentTimeMillis())
				.commit();
		if (preferences.getLong("updated_at", -1) != -1) {
			instanceRef
					.get()
					.pullToRefreshList
					.getLoadingLayoutProxy(true, false)
					.setLastUpdatedLabel(
							getContext().getString(R.string.msg_pulldown_carlife_time)
									+ formatTime(preferences.getLong("updated_at",
											-1)));
		}
	}
	
	private MessageManager.MessageListener messageCallback = new MessageManager.MessageListener() {
		@Override
		public void onForum() {
			super.onForum();
			// Posted so invalidateMenu runs on the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					invalidateMenu();
				}
			});
		}
	};

	class CarLifeHandler extends Handler {
		CarLifeHandler(CarLifeView carLifeView) {
			instanceRef = new WeakReference<CarLifeView>(carLifeView);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// A collected view drops the message.
			CarLifeView view = instanceRef.get();
			if (view == null) {
				return;
			}
			// obj is null for codes 258 to 260, and only case 256 reads posts.
			ArrayList<Post> posts = (ArrayList<Post>) msg.obj;
			switch (msg.what) {
			case 256:
				view.loadingLayout.setVisibility(View.GONE);
				view.pullToRefreshList.setVisibility(View.VISIBLE);
				view.pullToRefreshList.onRefreshComplete();

				// Type 1 adds each post with addPost(post, true, 0). Type 0 clears the adapter,
				// adds each post with its index i in the order received, and then scrolls to the
				// top.
				if (msg.arg1 == 1) {
					// appendPostList
					for (int i = 0; i < posts.size(); i++) {
						adapter.addPost(posts.get(i), true, 0);
					}
				} else if (msg.arg1 == 0) {
					// 重新加载列表
					adapter.clear();
					for (int i = 0; i < posts.size(); i++) {
						adapter.addPost(posts.get(i), false, i);
					}
					
					ListView list = view.pullToRefreshList.getRefreshableView();
					list.setSelection(0);
				}
				// The footer shows only when more than one post is held.
				if (adapter.getCount() > 1) {
					footerView.setVisibility(View.VISIBLE);
				} else {
					footerView.setVisibility(View.GONE);
				}
				view.adapter.notifyDataSetChanged();
				updateLastUpdatedTime();
				break;
			case 258:
				view.loadingLayout.setVisibility(View.VISIBLE);
				view.emptyText.setText(view.getContext().getString(R.string.post_network_error));
				view.progressBar.setVisibility(View.GONE);
				view.pullToRefreshList.setVisibility(View.VISIBLE);
				view.pullToRefreshList.onRefreshComplete();
				break;
			case 257:
				view.pullToRefreshList.onRefreshComplete();
				// No posts at all shows the empty message in the loading layout. Exactly one post
				// shows the footer with the other string. More than one hides the loading layout
				// and changes the footer text only for a type 1 load.
				if (view.adapter.getCount() == 0) {
					view.loadingLayout.setVisibility(View.VISIBLE);
					view.emptyText.setText(view.getContext().getString(R.string.postlist_count_zero));
					view.progressBar.setVisibility(View.GONE);
					view.pullToRefreshList.setVisibility(View.VISIBLE);
					footerView.setVisibility(View.GONE);
				} else if (view.adapter.getCount() == 1) {
					footerText.setText(getContext().getString(R.string.msg_pullup_carlife_more_no));
					footerView.setVisibility(View.VISIBLE); 
				} else {
					view.loadingLayout.setVisibility(View.GONE);
					if(msg.arg1 == 1) {
						footerText.setText(getContext().getString(R.string.msg_pullup_carlife_more_no));
					}
				}
				updateLastUpdatedTime();
				break;
			case 259:
				view.adapter.notifyDataSetChanged();
				break;
			case 260:
				Log.e("CarLifeView", "del or edit post item failed");
				break;
			}
		}
	}
}
