/*
 * Shows one forum post: its subject, author, time, location, view and up counts, a main image or
 * video player with a thumbnail strip, and a paged comment list with an input box. onCreate reads
 * the post from the intent extras, wires views and ForumClient callbacks in initViews, fills them
 * in bindPost and requests the first comment page. ForumClient results come back through the
 * listener methods, which change the shared comments list and refresh its adapter. Later pages
 * load when MyScrollView reports the bottom, and live comments for this post arrive through the
 * WebSocket listener. Leaving returns the view, up and comment counts to the caller.
 */
package com.car.control.carlife;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.car.cloud.CloudMessage;
import com.car.cloud.NoOpDataListener;
import com.car.cloud.WebSocketUtil;
import com.car.common.util.DateUtil;
import com.car.control.BaseActivity;
import com.car.control.browser.PhotoActivity;
import com.car.control.cloud.CloudConfig;
import com.car.control.cloud.MessageManager;
import com.car.control.share.Attachment;
import com.car.control.share.Comment;
import com.car.control.share.ForumClient;
import com.car.control.share.Post;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own ForumClient listener for comment list, add, delete and post edit results, and
 * as the video player's listener for fullscreen changes.
 */
public class PostDetailActivity extends BaseActivity
        implements ForumClient.CommentListListener, ForumClient.CommentAddListener,
        ForumClient.CommentDelListener, ForumClient.PostEditListener,
        View.OnClickListener, VideoViewPlayer.PlayerListener {

    private final static String TAG = PostDetailActivity.class.getSimpleName();

    private Activity activity = null;

    private Post post = null;
    private Attachment currentAttachment;
    /**
     * Set from post.attachments in bindPost; the grid click listener and the photo viewer index
     * into this same list.
     */
    private List<Attachment> attachments;

    /**
     * Read from the post_auto_play extra; when true, a video first attachment starts playing at
     * once instead of only showing its thumbnail.
     */
    private boolean autoPlay = false;

    private VideoViewPlayer videoPlayer;
    private ImageView mainImageView;
    private View attachmentLayout;
    private TextView subjectView;
    private TextView viewsView;
    private TextView upView;
    private ImageView upImageView;
    private TextView postInfoView;
    private ListView commentList;
    private CommentAdapter adapter = null;
    /**
     * Shared with CommentAdapter, so every change here must be followed by notifyDataSetChanged.
     * Sent and pushed comments are inserted at index 0, while loaded pages are appended at the
     * end.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    private View noDataView;
    private EditText commentEdit;
    private Button commentButton;
    private GridView attachmentGrid;
    private ForumClient postManager = new ForumClient();

    /**
     * Set while a comment page request is out and cleared in onCommentsLoaded, so repeated bottom
     * over-scrolls do not send a second request for the same page.
     */
    private boolean loading = false;
    /**
     * Target of the next comment; 0 with an empty name means a plain comment on the post rather
     * than a reply.
     */
    private long replyUserId = 0;
    private String replyUserName = "";

    private ImageView authorImageView;
    private TextView locationView;
    private TextView postTimeView;
    private MyScrollView scrollView;

    private String currentImageUrl;
    private Comment pendingComment;
    /**
     * Comments sent but not yet answered, in send order. onCommentAdded takes the head, so results
     * are matched to comments by order: the first result belongs to the first comment sent.
     */
    private final LinkedList<Comment> pendingComments = new LinkedList<Comment>();

    /**
     * Portrait height of the player, captured after its first layout and restored by
     * onLeaveFullscreen; it stays 0 until then.
     */
    private int videoHeight = 0;

    /**
     * Created with the activity on the main thread, so posting to it moves ForumClient and
     * WebSocket callbacks onto the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    @TargetApi(18)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postdetail);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.action_bar));
            actionBar.setDisplayHomeAsUpEnabled(true);

            // setHomeAsUpIndicator needs API 18, which is also why this method carries
            // TargetApi(18).
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                actionBar.setHomeAsUpIndicator(R.drawable.back);
            }

            actionBar.setTitle(R.string.tab_car_life);

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            // Centered custom title view whose text size comes in raw pixels from the title_size
            // dimension.
            TextView textview = new TextView(this);

            textview.setText(R.string.forum_type_paipai);
            textview.setTextColor(Color.WHITE);
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));

            ActionBar.LayoutParams param = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

            actionBar.setCustomView(textview, param);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        activity = this;

        Bundle extras = getIntent().getExtras();

        // Without extras or a post the screen keeps only its bare layout: no views are wired and
        // no WebSocket listener is added.
        if (extras == null) {

            return;
        }

        post = (Post) extras.get("post_list_item");
        autoPlay = extras.getBoolean("post_auto_play");

        if (post == null) {
            return;
        }

        // Opening the post clears its stored forum message and its notification, whose
        // notification id is the post id.
        MessageManager.getInstance().removeForumById(post.postId);
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNM.cancel(post.postId);

        // initViews must come first: bindPost and loadComments use the views, adapter and
        // ForumClient listeners it sets up.
        initViews();

        bindPost();

        loadComments();

        // Paired with the removal in onDestroy.
        WebSocketUtil.getInstance().addListener(webSocketListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebSocketUtil.getInstance().removeListener(webSocketListener);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home (up) item finishes; every item is reported as handled by returning true,
        // including those of the send_photo menu.
        if (item.getItemId() == android.R.id.home) {
            finishWithResult();
        }

        return true;
    }

    private void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    private void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void onBackPressed() {
        // onEnterFullscreen is the only place here that requests landscape, so in that state back
        // leaves fullscreen instead of closing.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            onLeaveFullscreen();
        } else {
            finishWithResult();
        }
    }

    /**
     * Undoes onEnterFullscreen: portrait again, system bars restored, player height reset to the
     * saved portrait height, action bar and bottom bar shown.
     */
    @Override
    public void onLeaveFullscreen() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

        if (Build.VERSION.SDK_INT >= 14) {
            // XOR flips each flag, clearing the ones onEnterFullscreen set with OR.
            uiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= 16) {
            uiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= 18) {
            uiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Restores the portrait height saved in initViews.
        videoPlayer.getLayoutParams().height = videoHeight;

        getActionBar().show();
        findViewById(R.id.postdetail_layout_bottom).setVisibility(View.VISIBLE);
    }

    /**
     * Switches to landscape, makes the player as tall as the display's real height, which includes
     * the system bar areas, hides the action bar and bottom bar, and hides the status and
     * navigation bars in sticky immersive mode.
     */
    @Override
    public void onEnterFullscreen() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        videoPlayer.getLayoutParams().height = dm.heightPixels;
        getActionBar().hide();
        findViewById(R.id.postdetail_layout_bottom).setVisibility(View.GONE);

        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= 14) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= 16) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Sticky immersive mode: keeps the bars hidden together with the two flags above.
        if (Build.VERSION.SDK_INT >= 18) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only the send button is routed here; other views have their own listeners.
        if (id == R.id.postdetail_btn_newcomment) {
            sendComment();
        }
    }

    @Override
    public void onCommentAdded(int result, int id) {
        Log.d(TAG, "onCommentAddResult");
        // The oldest pending comment is taken whatever the result, so a failed send leaves the
        // queue and the next result still pairs with the next comment.
        Comment comment = pendingComments.poll();
        if (result == 0) {
            // Checked before the insert, while the size is still 0, to hide the empty view for the
            // first comment.
            if (comments.size() == 0) {
                noDataView.setVisibility(View.GONE);
            }

            // The server id replaces the unset id of the local copy, which then goes to the top to
            // keep newest-first order.
            comment.commentId = id;
            comments.add(0, comment);
            adapter.notifyDataSetChanged();
        } else {
            // The numeric result code is appended to the error text.
            showToast(getString(R.string.comment_add_error) + result);
        }
    }

    @Override
    public void onPostEdited(int result, int action) {
        // action matches the third argument of editPostAsync: 1 is the view count bump sent from
        // initViews, 0 the up vote sent from the up listener.
        if (result == 0) {
            if (action == 1) {
                // The text uses the old count plus one before the field is incremented, so both
                // end at the same value, e.g. 41 becomes 42.
                viewsView.setText(String.format(getString(R.string.postdetail_views), post.views + 1));
                post.views++;
            } else if (action == 0) {
                upView.setText(String.valueOf(post.upCount + 1));
                post.upCount++;
                upImageView.setImageResource(R.drawable.videodetail_up_pressed);

                // Up state is kept per account and post under the key unionId followed by postId,
                // e.g. unionId abc and post 7 give abc7. initViews and the up listener read the
                // same key to block a second up; commit writes it before returning.
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                edit.putBoolean(CloudConfig.getAccount().unionId + post.postId, true);
                edit.commit();
            }
        }
    }

    @Override
    public void onCommentsLoaded(final List<Comment> comments, final int pos, final int result) {
        // Work is posted to the handler so list and view changes happen on the UI thread. The
        // parameter named comments hides the field, hence the qualified
        // PostDetailActivity.this.comments.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Cleared even on failure so the next bottom over-scroll can retry.
                loading = false;

                if (result == 0 && comments != null) {
                    // A loaded page is appended after the comments already shown.
                    for (int i = 0; i < comments.size(); i++) {
                        PostDetailActivity.this.comments.add(comments.get(i));
                    }
                }

                // An empty list after loading shows the no-data view, including when the request
                // failed.
                if (PostDetailActivity.this.comments.size() == 0) {
                    noDataView.setVisibility(View.VISIBLE);
                } else {
                    noDataView.setVisibility(View.GONE);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCommentDeleted(int result, int position) {
        if (result == 0) {
            // position indexes the shared comments list; on failure the list is left untouched and
            // the code is shown.
            comments.remove(position);
            adapter.notifyDataSetChanged();

            if (comments.size() == 0) {
                noDataView.setVisibility(View.VISIBLE);
            }
        } else {
            showToast(getString(R.string.comment_delete_error) + result);
        }
    }

    /**
     * Returns the views and up counts, possibly raised while the screen was open, and the number
     * of comments loaded so far, which can be fewer than the post's total when not every page was
     * fetched.
     */
    private void finishWithResult() {
        Intent intent = new Intent();

        Bundle data = new Bundle();
        data.putInt("postviews", post.views);
        data.putInt("postup", post.upCount);
        data.putInt("postcomments", comments.size());

        intent.putExtras(data);
        setResult(RESULT_OK, intent);

        activity.finish();
    }

    /**
     * Looks up and wires the views, builds the comment adapter over the shared list, registers
     * this activity for all four ForumClient results and sends the view count bump. Needs post to
     * be set.
     */
    private void initViews() {
        mainImageView = (ImageView) findViewById(R.id.postdetail_image);
        // Opens the photo viewer on the current attachment, which bindPost or a grid tap sets.
        mainImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openPhoto(currentAttachment);
            }

        });
        subjectView = (TextView) findViewById(R.id.postdetail_subject);
        // Tapping the subject clears any reply target so the next comment goes to the post itself,
        // then focuses the input and opens the keyboard.
        subjectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                replyUserId = 0;
                replyUserName = "";
                commentEdit.setHint(R.string.postdetail_comment);
                commentEdit.requestFocus();
                InputMethodManager manager =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                manager.showSoftInput(commentEdit, 0);
            }
        });
        viewsView = (TextView) findViewById(R.id.postdetail_views);
        upView = (TextView) findViewById(R.id.postdetail_up);
        upImageView = (ImageView) findViewById(R.id.postdetail_up_image);
        postInfoView = (TextView) findViewById(R.id.postdetail_postinfo);
        commentList = (ListView) findViewById(R.id.postdetail_commentlist);
        noDataView = findViewById(R.id.postdetail_layout_nodata);
        commentEdit = (EditText) findViewById(R.id.postdetail_edittext_newcomment);
        commentButton = (Button) findViewById(R.id.postdetail_btn_newcomment);

        locationView = (TextView) findViewById(R.id.detail_location);
        postTimeView = (TextView) findViewById(R.id.detail_posttime);
        authorImageView = (ImageView) findViewById(R.id.detail_authorimg);

        scrollView = (MyScrollView) findViewById(R.id.postdetail_scrollview);
        // A bottom over-scroll of the page requests the next comment page.
        scrollView.setOnScrollToBottomListener(scrollListener);

        attachmentGrid = (GridView) findViewById(R.id.postdetail_attachment_grid);
        attachmentGrid.setOnItemClickListener(new AttachmentItemClickListener());
        attachmentLayout = findViewById(R.id.postdetail_layout_attachmentlist);

        commentList.setOnItemClickListener(new CommentItemClickListener());
        commentButton.setOnClickListener(this);

        adapter = new CommentAdapter(this, postManager, comments);
        commentList.setAdapter(adapter);
        postManager.setCommentListListener(this);
        postManager.setCommentAddListener(this);
        postManager.setPostEditListener(this);
        postManager.setCommentDelListener(this);

        // Action 1 counts this opening as a view; the answer arrives in onPostEdited.
        postManager.editPostAsync(CloudConfig.getAccount().unionId, post.postId, 1);

        videoPlayer = (VideoViewPlayer) findViewById(R.id.VideoViewPlayer);
        videoPlayer.setOnPlayerListener(this);
        // Read in a posted runnable because the height is 0 until the player has been laid out.
        videoPlayer.post(new Runnable() {

            @Override
            public void run() {

                videoHeight = videoPlayer.getHeight();
            }
        });

        // Shared by the up count and its icon. Needs a fully bound account and sends an up (action
        // 0) only when no up is stored for this account and post; the flag is written only after a
        // successful result.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!CloudConfig.getAccount().isFullyBound()) {
                    showToast(getString(R.string.msg_operation_need_login));
                    return;
                }
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                if (!sharedPref.getBoolean(CloudConfig.getAccount().unionId + post.postId, false)) {
                    postManager.editPostAsync(CloudConfig.getAccount().unionId, post.postId, 0);
                } else {
                    showToast(getString(R.string.comment_up_post_already));
                }
            }
        };

        upView.setOnClickListener(listener);
        upImageView.setOnClickListener(listener);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Shows the pressed icon when the stored flag says this account already upped the post.
        if (!sharedPref.getBoolean(CloudConfig.getAccount().unionId + post.postId, false)) {
            upImageView.setImageResource(R.drawable.videodetail_up);
        } else {
            upImageView.setImageResource(R.drawable.videodetail_up_pressed);
        }
    }

    /**
     * Checks the trimmed text and the login, builds a Comment for the current reply target, queues
     * it and sends it. The input and reply target are reset right away, without waiting for the
     * result.
     */
    private void sendComment() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);

        String msg = commentEdit.getText().toString().trim();

        // Whitespace-only text trims to empty and is rejected.
        if (msg.length() == 0) {
            showToast(getString(R.string.comment_content_blank_msg));
            return;
        }

        CloudConfig.Account curUser = CloudConfig.getAccount();

        logDebug("curUser:" + curUser.toString());

        if (!curUser.isFullyBound()) {

            showToast(getString(R.string.msg_operation_need_login));
            return;
        }

        // A reply to oneself becomes a plain comment: the target is cleared when it equals the
        // current user's authorId.
        if (replyUserId != 0 && replyUserId != curUser.authorId) {
            commentEdit.setHint(getString(R.string.comment_at_simple) + replyUserName);
        } else {
            replyUserId = 0;
            replyUserName = "";
            commentEdit.setHint(R.string.postdetail_comment);
        }

        if (pendingComment != null) {
            pendingComment = null;
        }

        pendingComment = new Comment();

        pendingComment.userId = curUser.unionId;
        pendingComment.authorId = curUser.authorId;
        pendingComment.authorName = curUser.nickname;
        pendingComment.authorImage = curUser.imageUrl;
        // Forum id 1 is set on every comment sent from this screen.
        pendingComment.forumId = 1;
        pendingComment.postId = post.postId;

        pendingComment.replyToId = replyUserId;
        pendingComment.replyToAuthor = replyUserName;
        // Seconds since the epoch, the same unit bindPost compares post.time against.
        pendingComment.time = System.currentTimeMillis() / 1000;
        pendingComment.message = msg;
        // Queued before the request so the comment is already at the queue's end when its result
        // comes back.
        pendingComments.add(pendingComment);
        postManager.addCommentAsync(pendingComment);

        replyUserId = 0;
        replyUserName = "";
        commentEdit.setHint(R.string.postdetail_comment);
        commentEdit.setText("");
    }

    /**
     * First page: cursor 0 and page size 10. The scroll listener asks for later pages with the
     * same arguments, except that the cursor is the last loaded comment's time.
     */
    private void loadComments() {
        if (post != null) {
            loading = true;
            postManager.loadCommentsAsync(post.postId, 0, 10, 1);
        }
    }

    /**
     * Tapping a comment makes its author the reply target and sets the hint to address them.
     * Tapping one's own comment keeps the plain hint, and sendComment later drops that target.
     */
    public class CommentItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // position is used directly as an index into the shared comments list.
            Comment comment = comments.get(position);
            if (comment == null) {
                logDebug("no comment");
                return;
            }

            replyUserId = comment.authorId;
            replyUserName = comment.authorName;

            if (replyUserId != 0 && replyUserId != CloudConfig.getAccount().authorId) {
                commentEdit.setHint(getString(R.string.comment_at_simple) + replyUserName);
            } else {
                commentEdit.setHint(R.string.postdetail_comment);
            }
            commentEdit.requestFocus();
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.showSoftInput(commentEdit, 0);
        }
    }

    /**
     * Shows the tapped attachment in the main area. Type 2 loads the image and type 1 stops any
     * playing video and plays the new one; any other type only changes currentAttachment.
     */
    public class AttachmentItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

            Attachment attachment = attachments.get(position);
            currentAttachment = attachment;

            // type 2 is an image, type 1 a video
            if (attachment.type == 2) {
                videoPlayer.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);

                currentImageUrl = attachment.url;
                loadImage(mainImageView, currentImageUrl);
            } else if (attachment.type == 1) {

                if (videoPlayer.isPlaying()) {
                    videoPlayer.stopPlayback();
                }
                mainImageView.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);

                videoPlayer.playUri(Uri.parse(attachment.url));
            }
        }
    }

    /**
     * Adapter for the thumbnail strip; item ids are positions, and each cell's single ImageView is
     * cached in a ViewHolder tag.
     */
    public class AttachmentAdapter extends BaseAdapter {

        List<Attachment> attachments;
        Context context;

        public AttachmentAdapter(Context context, List<Attachment> attachments) {

            this.attachments = attachments;
            this.context = context;
        }

        @Override
        public int getCount() {
            return attachments.size();
        }

        @Override
        public Object getItem(int position) {
            return attachments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;

            if (convertView == null) {
                // Inflated with a null parent, so the root's XML layout params are not applied.
                convertView = LayoutInflater.from(context).inflate(R.layout.postdetail_attachment_item, null);
                vh = new ViewHolder();
                vh.thumbView = (ImageView) convertView.findViewById(R.id.attachment_thumb);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();

            }

            final Attachment attachment = attachments.get(position);

            if (attachment != null) {
                // attachmentsToJson builds the same thumbnail query string for the photo viewer.
                String thumbUrl = attachment.url + "?imageView/1/w/320/h/240/q/85/format/jpg";
                loadImage(vh.thumbView, thumbUrl);
            }

            return convertView;
        }

        final class ViewHolder {
            ImageView thumbView;
        }
    }

    /**
     * Builds the JSON passed to PhotoActivity under key_json_string. It holds one object per
     * attachment, videos included, with the URL as name and url, the size, a thumbnail URL and
     * fixed values for path, dir, time and sub. On a JSONException the result stays empty.
     */
    private String attachmentsToJson(List<Attachment> photoList) {
        String jsonStr = "";

        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject json;

            for (Attachment photo : photoList) {
                json = new JSONObject();

                json.put("name", photo.url);
                json.put("path", "");
                json.put("size", photo.size);
                json.put("url", photo.url);
                json.put("thunbnailUrl", photo.url + "?imageView/1/w/320/h/240/q/85/format/jpg");
                json.put("dir", false);
                json.put("time", -1);
                json.put("sub", 0);

                jsonArray.put(json);
            }
            jsonStr = jsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStr;
    }

    /**
     * Glide request with the default thumbnail as placeholder and error image, resized to 640 by
     * 360 pixels.
     */
    private void loadImage(ImageView view, String url) {
        DrawableTypeRequest<String> rb = Glide.with(this).load(url);

        rb.placeholder(R.drawable.thumbnail_default);
        rb.error(R.drawable.thumbnail_default);
        rb.override(640, 360);
        rb.into(view);
    }

    /**
     * Opens PhotoActivity in remote mode on the given attachment's URL, with the whole attachment
     * list as JSON.
     */
    private void openPhoto(Attachment currentAttachment) {
        Intent intent = new Intent(this, PhotoActivity.class);

        intent.putExtra("key_remote", true);
        intent.putExtra("key_photo_current", currentAttachment.url);

        Bundle bundle = new Bundle();
        bundle.putString("key_json_string", attachmentsToJson(attachments));

        intent.putExtras(bundle);

        startActivity(intent);
    }

    /**
     * Fills the header from post and shows the first attachment in the main area; the strip
     * appears only for two or more attachments.
     */
    private void bindPost() {
        subjectView.setText(post.subject);
        viewsView.setText(String.format(getString(R.string.postdetail_views), post.views));
        upView.setText(String.valueOf(post.upCount));
        postInfoView.setText(post.author);

        locationView.setText(post.location);

        // post.time is in seconds, like now.
        long now = System.currentTimeMillis() / 1000;
        long diff = (now - post.time);
        // Under 120 seconds, a negative diff for a future time included, shows a fixed text. Under
        // an hour shows whole minutes, e.g. diff 3599 gives 59. Later times show today's or
        // yesterday's label with a clock time, or a full date.
        if (diff < 120) {
            postTimeView.setText(getString(R.string.post_view_time_inside2));
        } else if (diff >= 120 && diff < 3600) {
            postTimeView.setText((diff / 60) + getString(R.string.post_view_time_inside60));
        } else if (post.time > DateUtil.getTodayStart()) {
            postTimeView.setText(getString(R.string.post_view_time_insidetoday) + PostListAdapter.formatTime(post.time));
        } else if (post.time > DateUtil.getYesterdayStart()) {
            postTimeView.setText(getString(R.string.post_view_time_insideyesterday) + PostListAdapter.formatTime(post.time));
        } else {
            postTimeView.setText(PostListAdapter.formatDateTime(post.time));
        }

        // Author image at 200 by 200, with the default head image as placeholder and error image.
        DrawableTypeRequest<String> headRequest = Glide.with(this).load(post.authorImage);

        headRequest.placeholder(R.drawable.head_img);
        headRequest.error(R.drawable.head_img);
        headRequest.override(200, 200);
        headRequest.into(authorImageView);

        attachments = post.attachments;
        if (attachments != null && attachments.size() > 0) {
            Attachment attachment = attachments.get(0);
            currentAttachment = attachment;

            // type 2 is an image, type 1 a video
            if (attachment.type == 2) {
                videoPlayer.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);

                currentImageUrl = attachment.url;
                loadImage(mainImageView, currentImageUrl);
            } else if (attachment.type == 1) {
                mainImageView.setVisibility(View.GONE);
                videoPlayer.setVisibility(View.VISIBLE);

                // The timestamp query makes the URI differ on each opening. With autoplay the
                // video starts at once; otherwise only the URI is set and the post's thumbUrl, if
                // present, is drawn into the player's thumbnail view.
                if (autoPlay) {
                    videoPlayer.playUri(Uri.parse(attachment.url + "?timestamp=" + System.currentTimeMillis()));
                } else {
                    videoPlayer.setVideoUri(Uri.parse(attachment.url + "?timestamp=" + System.currentTimeMillis()));

                    if (post.thumbUrl != null && post.thumbUrl.length() > 0) {
                        DrawableTypeRequest<String> rb = Glide.with(this).load(post.thumbUrl);

                        rb.placeholder(R.drawable.thumbnail_default);
                        rb.error(R.drawable.thumbnail_default);
                        rb.override(640, 360);
                        rb.into(videoPlayer.getThumb());
                    }
                }
            }

            if (attachments.size() > 1) {
                attachmentLayout.setVisibility(View.VISIBLE);

                // One row with one column per item: 104 dp of width per item and 100 dp columns,
                // e.g. 3 items at density 2 give a 624 px grid with 200 px columns.
                int count = attachments.size();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);

                float density = dm.density;
                int allWidth = (int) (104 * count * density);
                int itemWidth = (int) (100 * density);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        allWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                attachmentGrid.setLayoutParams(params);
                attachmentGrid.setColumnWidth(itemWidth);
                attachmentGrid.setHorizontalSpacing(5);
                attachmentGrid.setStretchMode(GridView.NO_STRETCH);
                attachmentGrid.setNumColumns(count);

                // The adapter inflates its cells with the application context.
                AttachmentAdapter aa = new AttachmentAdapter(this.getApplicationContext(), attachments);
                attachmentGrid.setAdapter(aa);
            }
        }
    }

    /**
     * Loads the next page on a bottom over-scroll unless a request is already out.
     */
    private MyScrollView.OnScrollToBottomListener scrollListener = new MyScrollView.OnScrollToBottomListener() {

        @Override
        public void onScrollToBottom(boolean reachedBottom) {
            if (post == null) {
                return;
            }

            if (reachedBottom) {
                if (!loading) {
                    loading = true;
                    int count = comments.size();
                    int pos = 0;

                    // the next page starts after the time of the last loaded comment
                    if (count != 0) {
                        // The cursor is the last comment's time cast to int; with no comments it
                        // stays 0, which asks for the first page again.
                        pos = (int) comments.get(count - 1).time;
                    }

                    postManager.loadCommentsAsync(post.postId, pos, 10, 1);
                }
            }
        }
    };

    /**
     * Pushed messages whose type ends with forum and whose postId matches this post become a new
     * comment at the top. The stored message and notification for the post are then cleared
     * because the post is already on screen.
     */
    private NoOpDataListener webSocketListener = new NoOpDataListener() {

        @Override
        public void onMessage(final CloudMessage message) {

            if (!message.msgType.endsWith("forum")) {
                return;
            }

            if (post == null) {
                return;
            }
            if (post.postId == message.postId) {
                // Posted to the handler so the list and views change on the UI thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Comment comment = new Comment();

                        comment.commentId = message.commentId;
                        comment.forumId = message.forumId;
                        comment.postId = message.postId;
                        comment.userId = message.uid;
                        comment.authorName = message.author;
                        comment.authorId = message.authorId;
                        comment.authorImage = message.authorImg;
                        comment.replyToId = message.atUserId;
                        comment.replyToAuthor = message.atAuthor;
                        comment.time = message.time;
                        comment.message = message.msg;

                        comments.add(0, comment);

                        // After the insert the size is at least 1, so this branch always hides the
                        // empty view.
                        if (comments.size() == 0) {
                            noDataView.setVisibility(View.VISIBLE);
                        } else {
                            noDataView.setVisibility(View.GONE);
                        }

                        adapter.notifyDataSetChanged();
                        MessageManager.getInstance().removeForumById(post.postId);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(post.postId);
                    }
                });
            }
        }
    };
}
