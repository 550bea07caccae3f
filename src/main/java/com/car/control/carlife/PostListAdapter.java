/*
 * Feeds a list view with forum posts kept in an in-memory list. Each row is bound either to an
 * embedded web page or to a card showing the author, counts, a relative post time and images
 * loaded by Glide. Rows are inflated once and reused through a view holder. Click listeners are
 * attached only at inflation, and the position tags are refreshed on every bind. Share, open and
 * delete actions call into the views given to setShareView and setCarLifeView, so those setters
 * need to run before rows are clicked. A delete passes through a confirmation dialog to the forum
 * client's asynchronous delete.
 */
package com.car.control.carlife;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.carassist.carcloud.R;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.car.common.util.DateUtil;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.Attachment;
import com.car.control.share.ForumClient;
import com.car.control.share.Post;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PostListAdapter extends BaseAdapter { 
	
	private static final String logTag = PostListAdapter.class.getSimpleName();
	
	private LayoutInflater inflater;
	private Context context;
	private ShareView shareView;
	/**
	 * Backing list: the index of a post here is both its row position and its item id. Changes
	 * made through addPost, removeItem or clear need a notifyDataSetChanged from the caller before
	 * the list redraws.
	 */
	private ArrayList<Post> posts = new ArrayList<Post>();
	private ForumClient postManager;
	/**
	 * Kept across binds rather than per row, and overwritten only when one of the thumbnail or
	 * attachment branches in getView matches.
	 */
	private String imageUrl = "";
	/**
	 * Null until setCarLifeView is called; the share and open listeners dereference it on click.
	 */
	private CarLifeView carLifeView = null;
	private CarLifeView parentView;
	/**
	 * Account snapshot taken once in the constructor and used for the owner check and the delete
	 * request. The share listener instead reads the account fresh on each click.
	 */
	private CloudConfig.Account cloudAccount;
	
	public PostListAdapter(Context context, ForumClient manager, CarLifeView parentView) {
		this.context = context;
		this.parentView = parentView;
		inflater = LayoutInflater.from(context);
		postManager = manager;
		cloudAccount = CloudConfig.getAccount();
	}
	
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups. The delete
	 * views are still looked up on each bind.
	 */
	public final class PostViewHolder {
		ImageView thumbnail;
		ImageView videoFlag;
		ImageView authorImage;
	    TextView author;
	    TextView subject;
	    ImageView shareImage;
	    TextView share;
	    TextView views;
	    TextView postTime;
	    TextView location; 
	    TextView comment;
	    TextView postUp;
	    
	    View postContainer;
	    View webviewContainer;
	    WebView webView;
	}
	
	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		return posts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever posts are inserted or removed ahead
		// of a row.
		return position;
	}

	/**
	 * Times are in seconds and scaled to milliseconds; for example, 90 becomes 90000 ms. Locale.US
	 * fixes the digit style whatever the device language.
	 */
	public static String formatDateTime(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(seconds*1000));
	}
	
	public static String formatTime(long seconds) {
		return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(seconds*1000));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final PostViewHolder holder;

		Post post = posts.get(position);
		if (convertView == null) {
			// No parent is passed, so the layout's own root layout parameters are not applied
			// against the list.
			view = inflater.inflate(R.layout.forum_postitem, null);
			holder = new PostViewHolder();
			holder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
			holder.videoFlag = (ImageView) view.findViewById(R.id.post_video_flag);
			holder.authorImage = (ImageView) view.findViewById(R.id.authorimg);
			holder.author = (TextView) view.findViewById(R.id.author);
			holder.subject = (TextView) view.findViewById(R.id.subject);
			holder.views = (TextView) view.findViewById(R.id.views);
			holder.location = (TextView) view.findViewById(R.id.location);
			holder.shareImage = (ImageView) view.findViewById(R.id.image_share);
			holder.share = (TextView) view.findViewById(R.id.share);
			holder.postTime = (TextView) view.findViewById(R.id.posttime);
			holder.comment = (TextView) view.findViewById(R.id.comment);
			holder.postUp = (TextView) view.findViewById(R.id.postup);
			holder.postContainer = view.findViewById(R.id.post_container);
			holder.webviewContainer = view.findViewById(R.id.webview_container);
			holder.webView = (WebView) view.findViewById(R.id.post_webview);
			view.setTag(holder);
			// Both position tags are written here and again on reuse, because the listeners belong
			// to the inflated view and outlive the position it was first bound to.
			view.setTag(R.id.image_share, position);
			view.setTag(R.id.thumbnail, position);
			
			View.OnClickListener sharePostListener = new PositionClickListener(view, R.id.image_share) {
				@Override
				public void onItemClick(View parentView, int... positions) {
					// Sign-in is checked at click time, so signing in after the row was bound
					// still lets the share go ahead.
					if(!CloudConfig.getAccount().isSignedIn()){
						Toast.makeText(context, context.getString(R.string.msg_operation_need_login), Toast.LENGTH_SHORT).show();
						return;
					}
					
		    		Post post = posts.get(positions[0]);
		    		// A post without attachments is only logged and nothing is shown.
		    		if(post !=null && post.attachments!=null && post.attachments.size() >0){
		    			Drawable drawble = holder.thumbnail.getDrawable();
		    			Bitmap imageBmp = null;
		    			if(drawble instanceof BitmapDrawable){
		    				imageBmp = ((BitmapDrawable)drawble).getBitmap();
		    			}else if(drawble instanceof LayerDrawable){
		    				// A layered drawable is flattened by drawing it into an ARGB bitmap of
		    				// its intrinsic size, so the share view gets one image.
		    				LayerDrawable lDrawable = (LayerDrawable)drawble;
		    				imageBmp = Bitmap.createBitmap(
		    		                lDrawable.getIntrinsicWidth(), 
		    		                lDrawable.getIntrinsicHeight(), 
		    		                Bitmap.Config.ARGB_8888); 
		    				lDrawable.setBounds(0, 0, 
		    						lDrawable.getIntrinsicWidth(), 
		    						lDrawable.getIntrinsicHeight()); 
		    				lDrawable.draw(new Canvas(imageBmp)); 
		    			}else{
		    				imageBmp = drawableToBitmap(drawble);
		    			}

		    			// If setShareView was never called the click does nothing visible,
		    			// although the bitmap has already been built.
		    			if(shareView != null){
		    				shareView.setShareMsg(post, imageBmp);
			    			shareView.setVisibility(View.VISIBLE);
			    			carLifeView.setCurCarLifeView(shareView);
		    			}
		    		}else{
		    			Log.e(logTag, "no attachment");
		    		}
				}
			}; 
		    holder.shareImage.setOnClickListener(sharePostListener); 
		    holder.share.setOnClickListener(sharePostListener);
		    
		    // This listener looks up the image_share tag. That tag always holds the same position
		    // as the thumbnail tag, since both are set together.
		    View.OnClickListener openPostListener = new PositionClickListener(view, R.id.image_share) {
				@Override
				public void onItemClick(View parentView, int... positions) {
					carLifeView.openPostDetail(positions[0]);
				}
			};
			holder.thumbnail.setOnClickListener(openPostListener);
		} else {
			holder = (PostViewHolder) view.getTag();
			view.setTag(R.id.image_share, position);
			view.setTag(R.id.thumbnail, position);
		}
		
		// Only the first attachment decides the row type and the image, so the list must not be
		// empty.
		Attachment attachment = post.attachments.get(0);
		
		// For type 3 only the web view is set up; the card fields keep whatever the recycled row
		// last showed, hidden under GONE.
		if(attachment.type == 3){
			holder.postContainer.setVisibility(View.GONE);
			holder.webviewContainer.setVisibility(View.VISIBLE);

			WebSettings  webSettings = holder.webView.getSettings();  
			webSettings.setSaveFormData(false);  
			webSettings.setSupportZoom(false);  
			webSettings.setJavaScriptEnabled(true);  


			// A fresh client is set on each bind so that link clicks in the page go through
			// PostWebViewClient, not the web view.
			holder.webView.setWebViewClient(new PostWebViewClient());
			holder.webView.loadUrl(attachment.url);  			
		}else{
			holder.postContainer.setVisibility(View.VISIBLE);
			holder.webviewContainer.setVisibility(View.GONE);

			holder.author.setText(post.author);
			holder.subject.setText(post.subject);
			holder.views.setText(String.valueOf(post.views) + context.getString(R.string.post_image_video_view));
			holder.comment.setText(String.format(context.getString(R.string.post_image_video_comment), post.commentCount));
			holder.postUp.setText(String.format(context.getString(R.string.post_image_video_up), post.upCount));
			
			ImageView deleteImageView = (ImageView) view.findViewById(R.id.image_delete);
			TextView deleteTextView = (TextView) view.findViewById(R.id.delete);
			// Delete controls are shown only for posts whose authorId matches the snapshot
			// account. They are hidden on every other bind, so recycled rows don't keep them.
			if(cloudAccount.authorId == post.authorId){
				View.OnClickListener deletePostlistener = new PositionClickListener(view, R.id.image_share) {
					@Override
					public void onItemClick(View parentView, int... positions) {
						Post post = posts.get(positions[0]);
			    		showDeleteConfirm(post.postId, positions[0]);
					}
				};
				deleteImageView.setOnClickListener(deletePostlistener);
				deleteTextView.setOnClickListener(deletePostlistener);
				deleteImageView.setVisibility(View.VISIBLE);
				deleteTextView.setVisibility(View.VISIBLE);
			}else{
				deleteImageView.setVisibility(View.GONE);
				deleteTextView.setVisibility(View.GONE);
			}

			// Age in seconds picks the label. For example, 90 gives the "inside 2 minutes" text,
			// and 600 gives "10" plus the minutes text. Older posts get the today or yesterday
			// text with HH:mm, or else the full date.
			long subtime = System.currentTimeMillis()/1000 - post.time;
			if( subtime < 2*60 ){
				holder.postTime.setText(context.getString(R.string.post_view_time_inside2));
			}else if(subtime >= 2*60 && subtime < 60*60){
				holder.postTime.setText(subtime/60 + context.getString(R.string.post_view_time_inside60));
			}else if(post.time > DateUtil.getTodayStart()){
				holder.postTime.setText(context.getString(R.string.post_view_time_insidetoday) + formatTime(post.time));
			}else if(post.time > DateUtil.getYesterdayStart()){
				holder.postTime.setText(context.getString(R.string.post_view_time_insideyesterday) + formatTime(post.time));
			}else{
				holder.postTime.setText(formatDateTime(post.time));
			}
			holder.location.setText(post.location);
			
			// A non-empty thumbUrl wins; otherwise types 2 and 1 use the attachment URL itself.
			if(post.thumbUrl != null && post.thumbUrl.length() > 0 )
				imageUrl = post.thumbUrl;
			else if(attachment.type == 2)
				imageUrl = attachment.url;
			else if(attachment.type == 1)
				imageUrl = attachment.url;
			
	    	DrawableTypeRequest<String> glideUrl = Glide.with(context).load(imageUrl);
	    	glideUrl.placeholder(R.drawable.thumbnail_default);
	    	glideUrl.error(R.drawable.thumbnail_default);
	    	// Glide decodes at 640x360 at most rather than at full size; the placeholder covers
	    	// loading and failure.
	    	glideUrl.override(640, 360);
	    	glideUrl.into(holder.thumbnail);	
	    	
	    	// Type 1 rows get the play flag overlaid on the thumbnail.
	    	if(attachment.type == 1)
	    		holder.videoFlag.setVisibility(View.VISIBLE);
	    	else
	    		holder.videoFlag.setVisibility(View.GONE);
	    	
			// The avatar is loaded the same way at 200x200, with head_img as placeholder and
			// fallback.
			DrawableTypeRequest<String> authorAvatarUrl = Glide.with(context).load(post.authorImage);
			authorAvatarUrl.placeholder(R.drawable.head_img);
	    	authorAvatarUrl.error(R.drawable.head_img);
	    	authorAvatarUrl.override(200, 200);
	    	authorAvatarUrl.into(holder.authorImage);	    	
		}

		return view;
	}

	public Post removeItem(int position){
		return posts.remove(position);
	}
	
	public void setShareView(ShareView view){
		shareView = view;
	}
	
	public void setCarLifeView(CarLifeView view){
		carLifeView = view;
	}
	
	/**
	 * Any post with the same postId is removed first, so refreshing a post moves it instead of
	 * duplicating it. When append is false, position is an index in the list after that removal.
	 */
	public void addPost(Post post, boolean append, int position){
		removeExisting(post);
		if(append){
			posts.add(post);
		}else{
			posts.add(position, post);
		}
	}
	
	private Post removeExisting(Post post){
		// Returns straight after remove, so the for-each never advances over the changed list.
		// Only the first match is removed.
		for(Post cpost : posts){
			if(cpost.postId == post.postId){
				posts.remove(cpost);
				return cpost;
			}
		}
		return null;
	}
	
	public void clear(){
		posts.clear();
	}
	
	private Bitmap drawableToBitmap(Drawable drawable) {
        // Intrinsic size sets the bitmap size. Non-opaque drawables get ARGB_8888 so transparency
        // survives; opaque ones use the smaller RGB_565.
        int width = drawable.getIntrinsicWidth();
        int height =drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }	
	
	class PostWebViewClient extends WebViewClient {  
	    @Override  
		 public boolean shouldOverrideUrlLoading(WebView view, String url){  
	    	Log.i(logTag, "shouldOverrideUrlLoading:url = " + url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// Component and selector are cleared so the system resolves the intent by action, data
			// and the browsable category alone.
			intent.setComponent(null);
			intent.setSelector(null);
			// NEW_TASK is needed because context may not be an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(logTag, "no activity for url = " + url);
			}
			return true;
	    }  
	}
	
	/**
	 * Asks before deleting. On OK it passes postId and position to the forum client and leaves the
	 * local list to whoever handles that request's result.
	 */
	public void showDeleteConfirm(final int postId, final int position){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

		alertDialogBuilder.setTitle(R.string.quit_title);
		alertDialogBuilder.setMessage(R.string.delete_postitem_confirm);

		alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	    		
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				postManager.deletePostAsync(cloudAccount.unionId, postId, position);
			}
		});      	      

		alertDialogBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
