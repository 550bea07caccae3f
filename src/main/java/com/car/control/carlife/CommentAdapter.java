/*
 * Binds a list of forum comments to list rows, one reused row layout per comment showing avatar,
 * author, timestamp, message and a delete control. getView fills each row from the comment at that
 * position. The delete control shows only for the signed-in, fully bound author of that comment.
 * It opens a confirmation dialog whose confirm button hands the post id, comment id and row
 * position to the ForumClient for asynchronous deletion. The list is held by reference, so the
 * caller owns it and must notify the adapter after changing it.
 */
package com.car.control.carlife;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.car.control.cloud.CloudConfig;
import com.car.control.share.Comment;
import com.car.control.share.ForumClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 用于在评论页面显示回复信息
 * 
 */
public class CommentAdapter extends BaseAdapter {

	private List<Comment> comments;
	private Context context;
	/**
	 * Read once at construction; its unionId identifies the requester in every delete call this
	 * adapter makes.
	 */
	private CloudConfig.Account currentUser;
	private ForumClient commentService;

	/**
	 * @param context
	 * @param comments 评论
	 */
	public CommentAdapter(Context context, ForumClient forumClient,
			List<Comment> comments) {
		this.context = context;
		this.comments = comments;
		this.commentService = forumClient;
		currentUser = CloudConfig.getAccount();
	}

	@Override
	public int getCount() {
		return comments.size();
	}
	
	static final class CommentViewHolder {
		ImageView   authorImage; // 头像
		TextView	author;		// 作者
		TextView	time;		// 时间
		TextView    message;    // 信息
		View        deleteButton; // 删除按钮
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CommentViewHolder commentViewHolder;
		View view = convertView;
		// A null convertView means no row can be recycled, so one is inflated and its child views
		// are cached in a holder stored as the tag; recycled rows then skip the findViewById
		// lookups.
		if (view == null) {
			commentViewHolder = new CommentViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.comment_item,
					null);
			commentViewHolder.authorImage = (ImageView) view
					.findViewById(R.id.comment_item_authorimg);
			commentViewHolder.author = (TextView) view
					.findViewById(R.id.comment_item_author);
			commentViewHolder.time = (TextView) view
					.findViewById(R.id.comment_item_time);
			commentViewHolder.message = (TextView) view
					.findViewById(R.id.comment_item_msg);
			commentViewHolder.deleteButton = view.findViewById(R.id.comment_item_delete);
			view.setTag(commentViewHolder);
		} else {
			commentViewHolder = (CommentViewHolder) view.getTag();
		}

		final Comment comment = getItem(position);
		{
			// The avatar loads asynchronously at a fixed 200x200 size, showing the default head
			// image while loading and again if the load fails.
			DrawableTypeRequest<String> request =
					Glide.with(context).
						load(comment.authorImage);
			request.placeholder(R.drawable.head_img);
			request.error(R.drawable.head_img);
			request.override(200, 200);
			request.into( commentViewHolder.authorImage);
		}
		commentViewHolder.author.setText(comment.authorName + "");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 创建日期格式化对象
		// comment.time holds seconds; multiplying by 1000L in long arithmetic gives milliseconds,
		// e.g. 1,000,000,000 s becomes 1,000,000,000,000 ms before formatting.
		String s = f.format(new Date(comment.time * 1000L)); // 将秒数转为毫秒,转化成日期字符串
		commentViewHolder.time.setText(s + "");

		// A nonzero replyToId marks a reply: the comment_at format string is filled with
		// replyToAuthor and prefixed to the message, while a top-level comment gets no prefix.
		String at = comment.replyToId != 0
				?  String
						.format(context
								.getString( R.string.comment_at),
						comment.replyToAuthor) : ""; // at 人
		commentViewHolder.message.setText(at + comment.message);
		// 如果是评论人则显示删除按钮
		CloudConfig.Account account = CloudConfig.getAccount();
		// The account is read again for every row. The control appears only when an account
		// exists, is fully bound and its authorId equals the comment's; otherwise GONE removes it
		// from the layout.
		if( account != null && account.isFullyBound() && account.authorId == comment.authorId )
			commentViewHolder.deleteButton.setVisibility( View.VISIBLE);
		else
			commentViewHolder.deleteButton.setVisibility( View.GONE);
		
		// A fresh listener is set on every bind, so a recycled row deletes the comment it now
		// shows, not the one it showed before.
		commentViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showDeleteDialog( comment.postId, comment.commentId, position);
			}
		});
		return view;
	}

	/**
	 * Builds and shows a confirmation dialog; only the positive button starts the delete, and
	 * position is handed to the ForumClient unchanged.
	 */
	public void showDeleteDialog(final long postId, final long cmtId, final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle( R.string.quit_title);
		builder.setMessage( R.string.comment_delete_confirm);
		builder.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				commentService.deleteCommentAsync(currentUser.unionId, postId, cmtId, position);
			}
		});
		builder.setNeutralButton( R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	@Override
	public Comment getItem(int location) {
		return comments.get(location);
	}

	@Override
	public long getItemId(int location) {
		// Row ids are simply positions, so they do not stay with a comment when the list changes.
		return location;
	}

}
