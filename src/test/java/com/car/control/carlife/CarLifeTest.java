/*
 * Tests the car life feed tab and the screens it opens, using ForumStub for posts and comments and
 * CloudServerStub for the account and pushed messages. setUp starts and resets both servers and
 * registers two forum users. "Me" is the signed-in cloud account: its cloud id doubles as the
 * forum author id, and that identity is stored in the preferences before the account is loaded.
 * The helpers open the main screen on the car life tab, lay the list out on a very tall area so
 * every row exists as a child, and find rows by subject. openPost taps a row, builds
 * PostDetailActivity from the started intent and waits until the server counts the view. Tests act
 * through the UI and check both the screen and the server's records.
 */
package com.car.control.carlife;

import static com.car.control.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.car.cloud.CloudMessage;
import com.car.control.CarControlActivity;
import com.car.control.Host;
import com.car.control.browser.PhotoActivity;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.Post;
import com.car.stub.CloudServerStub;
import com.car.stub.ForumStub;
import com.car.stub.StubHttp;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import cn.carassist.carcloud.R;

@RunWith(RobolectricTestRunner.class)
public class CarLifeTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * In seconds, the same unit as the post time and comment time sent to the forum; each post is
     * placed relative to this value.
     */
    private final long now = System.currentTimeMillis() / 1000;
    private CarControlActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        // Each server is started, then reset, so data left by the previous test is cleared.
        CloudServerStub.start();
        CloudServerStub.reset();
        ForumStub.start();
        ForumStub.reset();
        // signed in as "Me"; the author id is the cloud account's id; "Other" is another forum user
        CloudServerStub.bond("u-7", "SN-CARLIFE");
        // The bond creates the cloud account for u-7; its id is read back and used as the forum
        // author id, so that posts by u-7 count as the signed-in user's own.
        int me = CloudServerStub.account("u-7").optInt("id");
        ForumStub.user("u-7", "Me", me, "");
        ForumStub.user("u-8", "Other", 8, "");
        // Committed before load() so the account singleton picks up this identity.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("unionid", "u-7")
                .putString("nickname", "Me").putInt("authorid", me).commit();
        CloudConfig.getAccount().load();
        Host.bindCloudService();   // the cloud tab binds it
    }

    private JSONObject post(String uid, String subject, long time) throws Exception {
        // Each post gets one attachment of type 2 at a web.example URL; only the photo test routes
        // that URL to a real JPEG. The stored post comes back and one test edits it in place to
        // set views and likes.
        JSONArray atts = new JSONArray().put(new JSONObject().put("type", 2).put("url", "http://web.example/p.jpg").put("size", 1));
        return ForumStub.addPost(new JSONObject().put("uid", uid).put("subject", subject).put("time", time)
                .put("location", "Harbour").put("thumburl", "").put("atts", atts));
    }

    /** Starts the main screen and opens its car life tab. */
    private void openCarLife() {
        activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
        activity.findViewById(R.id.tab_car_life).performClick();
        // Rows sit inside the pull-to-refresh wrapper; getRefreshableView returns the inner
        // ListView whose children are the rows.
        list = ((PullToRefreshListView) activity.findViewById(R.id.onroad_postlist)).getRefreshableView();
    }

    /** The post rows the list shows, laid out on a tall screen so that all of them are there. */
    private List<View> rows() {
        layOut(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Skips header and footer children, which have no subject view.
            if (list.getChildAt(i).findViewById(R.id.subject) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> subjects() {
        List<String> subjects = new ArrayList<>();
        for (View row : rows()) subjects.add(text(row, R.id.subject));
        return subjects;
    }

    private View row(String subject) {
        for (View row : rows()) {
            if (text(row, R.id.subject).equals(subject)) return row;
        }
        // Fails the test with the missing subject instead of returning null.
        throw new AssertionError("no row " + subject);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void layOut(ListView listView) {
        // An exact 480 by 20000 area makes the ListView create a child for every item, not only
        // the ones that fit a phone screen; without it, later rows would be missing from rows().
        listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        listView.layout(0, 0, 480, 20000);
    }

    private static List<String> texts(ListView listView, int id) {
        layOut(listView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) texts.add(text(listView.getChildAt(i), id));
        return texts;
    }

    /** Taps a feed row as the user does and returns the intent the feed sent. */
    private Intent tap(String subject) {
        View row = row(subject);
        // The adapter position is taken from the view because header rows can shift it away from
        // the row's index among the posts.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Uses peek, not get, so the intent stays queued; the view-count test later takes it off
        // the queue to deliver the detail screen's result.
        return shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    private PostDetailActivity openPost(String subject) throws Exception {
        openCarLife();
        waitFor(() -> subjects().contains(subject));
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, tap(subject)).setup().get();
        // Waits until the server has counted one view for this post, so the detail screen's view
        // request has finished before the test acts.
        waitFor(() -> ForumStub.post(((Post) detail.getIntent()
                .getSerializableExtra("post_list_item")).postId).optInt("views") == 1);
        return detail;
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void feedShowsTheServersPostsNewestFirst() throws Exception {
        post("u-8", "Old road", now - 7200);
        JSONObject newest = post("u-8", "Mountain pass", now - 30);
        // The post object is the stored one, so these counts appear in the feed: the row shows the
        // raw views count directly followed by "Views".
        newest.put("views", 12).put("up", 3);

        openCarLife();
        waitFor(() -> subjects().size() == 2);
        assertEquals(List.of("Mountain pass", "Old road"), subjects());
        View row = row("Mountain pass");
        assertEquals("Other", text(row, R.id.author));
        assertEquals("12Views", text(row, R.id.views));
        assertEquals("3", text(row, R.id.postup));
        assertEquals("Just now", text(row, R.id.posttime));
        assertEquals("Harbour", text(row, R.id.location));
        // The post belongs to "Other", so its row has no delete button.
        assertEquals(View.GONE, row.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsOlderPagesUntilNoMore() throws Exception {
        // Creates 25 posts one minute apart, with Post 0 the newest; the first page holds 20 and
        // the second the remaining 5.
        for (int i = 0; i < 25; i++) post("u-8", "Post " + i, now - 600 - i * 60);

        openCarLife();
        waitFor(() -> subjects().size() == 20);
        assertEquals("Post 19", subjects().get(19));

        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // The listener is called directly; with every row laid out the end of the list is in view,
        // and an idle state then asks for the next page.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> subjects().size() == 25);
        assertEquals("Post 24", subjects().get(24));

        // A third request finds nothing more, so the footer text changes while the count stays at
        // 25.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> text(activity.findViewById(R.id.onroad_postlist), R.id.header_footer_textview).equals("No more posts"));
        assertEquals(25, subjects().size());
    }

    @Test
    public void tappedPostOpensWithItsViewCountRaisedAndHandedBackToTheFeed() throws Exception {
        post("u-8", "Lake", now - 7200);
        post("u-8", "Coast", now - 3600);

        PostDetailActivity detail = openPost("Lake");
        assertEquals("Lake", text(detail.getWindow().getDecorView(), R.id.postdetail_subject));
        waitFor(() -> text(detail.getWindow().getDecorView(), R.id.postdetail_views).equals("Views 1"));

        // Back sets RESULT_OK with the updated post; the test passes that result to the main
        // screen by hand, since the two activities were built separately.
        detail.onBackPressed();
        ShadowActivity shadow = shadowOf(detail);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
        // Only the opened post's count changes in the feed.
        assertEquals("1Views", text(row("Lake"), R.id.views));
        assertEquals("0Views", text(row("Coast"), R.id.views));
    }

    @Test
    public void commentIsAddedWithTheAuthorAndDeleted() throws Exception {
        JSONObject post = post("u-8", "Bridge", now - 3600);
        PostDetailActivity detail = openPost("Bridge");
        View screen = detail.getWindow().getDecorView();
        ListView comments = (ListView) screen.findViewById(R.id.postdetail_commentlist);
        // The no-data panel appears once the empty comment list has loaded, so the comment is
        // added after loading has finished.
        waitFor(() -> screen.findViewById(R.id.postdetail_layout_nodata).getVisibility() == View.VISIBLE);

        ((EditText) screen.findViewById(R.id.postdetail_edittext_newcomment)).setText("Nice view");
        screen.findViewById(R.id.postdetail_btn_newcomment).performClick();
        int postId = post.getInt("postid");
        waitFor(() -> texts(comments, R.id.comment_item_msg).equals(List.of("Nice view")));
        JSONObject stored = ForumStub.comments(postId).get(0);
        assertEquals("u-7", stored.getString("uid"));
        assertEquals("Me", stored.getString("author"));
        // Adding a comment also raises the post's comment count on the server.
        assertEquals(1, ForumStub.post(postId).getInt("comments"));

        // Own comments show a delete button; the live-comment test shows that another user's
        // comment has none.
        View own = comments.getChildAt(0).findViewById(R.id.comment_item_delete);
        assertEquals(View.VISIBLE, own.getVisibility());
        own.performClick();
        confirm();
        waitFor(() -> ForumStub.comments(postId).isEmpty());
        waitFor(() -> texts(comments, R.id.comment_item_msg).isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.postdetail_layout_nodata).getVisibility());
    }

    @Test
    public void twoCommentsSentQuicklyAreBothShown() throws Exception {
        JSONObject post = post("u-8", "Ferry", now - 3600);
        PostDetailActivity detail = openPost("Ferry");
        View screen = detail.getWindow().getDecorView();
        ListView comments = (ListView) screen.findViewById(R.id.postdetail_commentlist);
        EditText edit = (EditText) screen.findViewById(R.id.postdetail_edittext_newcomment);
        edit.setText("First");
        screen.findViewById(R.id.postdetail_btn_newcomment).performClick();
        edit.setText("Second");   // sent before the first one's answer is back
        screen.findViewById(R.id.postdetail_btn_newcomment).performClick();
        waitFor(() -> texts(comments, R.id.comment_item_msg).size() == 2);
        // Newest first; both must be shown even though the second was sent before the first one's
        // answer came back.
        assertEquals(List.of("Second", "First"), texts(comments, R.id.comment_item_msg));
        assertEquals(2, ForumStub.comments(post.getInt("postid")).size());
    }

    /** Another phone's comment, sent as the app sends one. */
    private static void commentAs(String uid, int postId, String msg) throws Exception {
        // The body is the command name followed directly by the JSON; a ret of 0 means the server
        // accepted it.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://forum-server.example:10000/api/").openConnection();
        conn.setDoOutput(true);
        conn.getOutputStream().write(("commentadd" + new JSONObject().put("forumid", 1).put("postid", postId)
                .put("uid", uid).put("time", System.currentTimeMillis() / 1000).put("msg", msg)).getBytes());
        assertEquals(0, new JSONObject(new String(conn.getInputStream().readAllBytes())).getInt("ret"));
    }

    @Test
    public void commentArrivesLiveAndIsAnsweredToItsAuthor() throws Exception {
        JSONObject post = post("u-7", "Tunnel", now - 3600);
        int postId = post.getInt("postid");
        PostDetailActivity detail = openPost("Tunnel");
        View screen = detail.getWindow().getDecorView();
        ListView comments = (ListView) screen.findViewById(R.id.postdetail_commentlist);

        commentAs("u-8", postId, "Where is it?");   // pushed to the post's author over the cloud WebSocket
        waitFor(() -> texts(comments, R.id.comment_item_msg).equals(List.of("Where is it?")));
        assertEquals(View.GONE, comments.getChildAt(0).findViewById(R.id.comment_item_delete).getVisibility());

        // Tapping another user's comment makes the reply target that comment's author, which the
        // hint shows.
        comments.performItemClick(comments.getChildAt(0), 0, 0);
        EditText edit = (EditText) screen.findViewById(R.id.postdetail_edittext_newcomment);
        assertEquals("Reply to Other", edit.getHint().toString());
        edit.setText("North exit");
        screen.findViewById(R.id.postdetail_btn_newcomment).performClick();
        waitFor(() -> texts(comments, R.id.comment_item_msg).size() == 2);
        assertEquals("Reply to Other: North exit", texts(comments, R.id.comment_item_msg).get(0));
        JSONObject stored = ForumStub.comments(postId).get(0);
        // The stored reply names the replied-to user by id 8 and by name. The message pushed to
        // u-8's cloud inbox carries the bare text, without the "Reply to" prefix that the list
        // shows.
        assertEquals(8, stored.getLong("at"));
        assertEquals("Other", stored.getString("atauthor"));
        JSONArray pushed = CloudServerStub.account("u-8").getJSONArray("msgs");
        assertEquals("North exit", new JSONObject(pushed.getJSONObject(pushed.length() - 1).getString("cont")).getString("msg"));
    }

    @Test
    public void postIsLikedOncePerAccount() throws Exception {
        JSONObject post = post("u-8", "Valley", now - 3600);
        PostDetailActivity detail = openPost("Valley");
        View screen = detail.getWindow().getDecorView();

        screen.findViewById(R.id.postdetail_up).performClick();
        waitFor(() -> text(screen, R.id.postdetail_up).equals("1"));
        assertEquals(1, ForumStub.post(post.getInt("postid")).getInt("up"));

        // A second tap, this time on the icon, is refused on the phone with a toast.
        screen.findViewById(R.id.postdetail_up_image).performClick();
        assertEquals("You already liked this post", ShadowToast.getTextOfLatestToast());
        // Gives any request that might have been sent time to arrive, so an unchanged count shows
        // that none was made.
        Thread.sleep(300);
        assertEquals(1, ForumStub.post(post.getInt("postid")).getInt("up"));
    }

    @Test
    public void ownPostIsDeleted() throws Exception {
        JSONObject mine = post("u-7", "My trip", now - 600);
        post("u-8", "Their trip", now - 1200);

        openCarLife();
        waitFor(() -> subjects().size() == 2);
        // Another user's post has no delete button; only the own post's button is used.
        assertEquals(View.GONE, row("Their trip").findViewById(R.id.delete).getVisibility());
        row("My trip").findViewById(R.id.delete).performClick();
        confirm();
        waitFor(() -> subjects().equals(List.of("Their trip")));
        assertNull(ForumStub.post(mine.getInt("postid")));
    }

    @Test
    public void messageCentreOpensTheCommentedPost() throws Exception {
        JSONObject post = post("u-7", "Sunset", now - 3600);
        int[] postIds = {post.getInt("postid"), 4711};   // 4711: a post deleted since
        for (int i = 0; i < postIds.length; i++) {
            int postId = postIds[i];
            CloudMessage msg = new CloudMessage();
            msg.msgType = "forum";
            // Send times one second apart with the real post's message newer, so the centre lists
            // it first.
            msg.sendTime = now - 10 - i;
            msg.content = new JSONObject().put("postid", postId).put("uid", "u-8").put("author", "Other")
                    .put("authorid", 8).put("msg", "Great " + postId).put("time", msg.sendTime).toString();
            // Goes straight into the local message store, as if the message had been pushed.
            CloudConfig.getCloud().insertMessage(msg);
        }
        openCarLife();
        shadowOf(activity).clickMenuItem(R.id.carlife_message);
        Intent started = shadowOf(activity).getNextStartedActivity();
        CarLifeMessageActivity centre = Robolectric.buildActivity(CarLifeMessageActivity.class, started).setup().get();
        ListView messages = (ListView) centre.findViewById(R.id.carlife_message_listview);
        assertEquals(List.of("Great " + post.getInt("postid"), "Great 4711"), texts(messages, R.id.carlife_message_msg));

        // Position 1 refers to post 4711, which the server does not have, so a toast reports it as
        // deleted.
        messages.performItemClick(messages.getChildAt(1), 1, 1);
        waitFor(() -> "The post was deleted".equals(ShadowToast.getTextOfLatestToast()));
        messages.performItemClick(messages.getChildAt(0), 0, 0);
        waitFor(() -> shadowOf(centre).peekNextStartedActivity() != null);
        Intent detail = shadowOf(centre).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Sunset", ((Post) detail.getSerializableExtra("post_list_item")).subject);
    }

    @Test
    public void networkErrorIsShownAndTheCachedFirstPageServesOffline() throws Exception {
        post("u-8", "Harbour lights", now - 60);
        // The server is down from the first load and nothing is cached yet, so the empty view
        // shows the error.
        ForumStub.setDown(true);

        openCarLife();
        TextView empty = (TextView) activity.findViewById(android.R.id.empty);
        waitFor(() -> empty.getText().toString().equals("Network error, pull to retry"));
        // The empty view's parent must be visible too, otherwise the message would not be seen.
        assertEquals(View.VISIBLE, ((View) empty.getParent()).getVisibility());
        assertTrue(subjects().isEmpty());

        ForumStub.setDown(false);
        openCarLife();                          // online again: the first page is shown and kept
        waitFor(() -> subjects().equals(List.of("Harbour lights")));

        ForumStub.setDown(true);
        // Down again: the feed now serves the first page kept from the online load.
        openCarLife();
        waitFor(() -> subjects().equals(List.of("Harbour lights")));
    }

    @Test
    public void postIsSharedToOtherApps() throws Exception {
        JSONObject post = post("u-8", "Old bridge", now - 600);
        openCarLife();
        waitFor(() -> subjects().size() == 1);

        row("Old bridge").findViewById(R.id.share).performClick();
        View panel = activity.findViewById(R.id.share_view);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.share_send_facebook).getVisibility());   // not a Facebook account
        panel.findViewById(R.id.share_send_other).performClick();
        // The panel hides once a target is chosen.
        assertEquals(View.GONE, panel.getVisibility());
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text ends with a link built from the post id.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("http://web.sharehost.example/share.html?postid=" + post.getInt("postid")));
    }

    @Test
    public void tappedPhotoOpensInTheViewerScaledToTheScreen() throws Exception {
        post("u-8", "Peak", now - 600);
        // At 3200x2400 the image is larger than the screen, so the viewer must scale it down; the
        // check compares pixel counts, width times height, against the screen's.
        BufferedImage big = new BufferedImage(3200, 2400, BufferedImage.TYPE_BYTE_GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(big, "jpg", jpeg);
        // Serves this JPEG at the attachment URL that post() gives each post.
        StubHttp.route("web.example", "/p.jpg", ex -> StubHttp.reply(ex, 200, "image/jpeg", jpeg.toByteArray()));

        PostDetailActivity detail = openPost("Peak");
        detail.findViewById(R.id.postdetail_image).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, intent).setup().visible().get();
        ImageView view = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        waitFor(() -> view.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        DisplayMetrics dm = viewer.getResources().getDisplayMetrics();
        assertTrue(shown.getWidth() + "x" + shown.getHeight(),
                shown.getWidth() * shown.getHeight() <= dm.widthPixels * dm.heightPixels);
    }
}
