/*
 * Binds cloud messages to list rows. Each row shows the author, the text with an @ prefix when a
 * user is addressed, an avatar, a relative send time, an unread marker and an attachment
 * thumbnail. Static formatters turn second-based timestamps into clock or date strings for the
 * time column. The unread marker comes from the MessageManager singleton at bind time, so rows
 * show its state only as of their last bind.
 */
package com.car.control.carlife;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.car.cloud.CloudMessage;
import com.car.common.util.DateUtil;
import com.car.control.cloud.MessageManager;
import com.car.control.share.Attachment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 消息适配器
 *
 */
public class MessageAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<CloudMessage> messages;

	public MessageAdapter(Context c, List<CloudMessage> messages) {
		this.context = c;
		this.messages = messages;
		this.inflater = LayoutInflater.from(c);
	}
	
	// 格式化时间
	public static String formatTime( long time){
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
		return format.format( new Date(time * 1000));
	}
	// 格式化日期时间
	public static String formatDateTime( long time){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		return format.format( new Date(time * 1000));
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class MessageViewHolder {
		TextView   author; // 作者
		TextView   message; // 信息
		TextView   time; // 通知时间
		ImageView  authorImage; // 作者头像
		ImageView  redPoint; // 消息提示
		ImageView  thumbnail; // 缩略图
	}

	public View getView(int position, View convertView, ViewGroup arg2) {
		CloudMessage msg = messages.get(position);
		// Rows whose tag holds no MessageViewHolder yet get one built and cached, and recycled
		// rows reuse their cached child views.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.carlife_message_item, null);
		MessageViewHolder holder = (MessageViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new MessageViewHolder();
			holder.author = (TextView)convertView.findViewById(R.id.carlife_message_author);
			holder.message =(TextView) convertView.findViewById(R.id.carlife_message_msg);
			holder.time = (TextView)convertView.findViewById(R.id.carlife_message_time);
			holder.authorImage = (ImageView) convertView
					.findViewById(R.id.carlife_message_authorimg);
			holder.redPoint=(ImageView)convertView.findViewById(R.id.carlife_message_redpoint);
			holder.thumbnail = (ImageView)convertView.findViewById( R.id.carlife_message_thumbnail);
			
			convertView.setTag(holder);
		}
		
		// 显示通知名称
		String at = msg.atUserId != 0
				?  String
						.format(context
								.getString( R.string.comment_at),
						msg.atAuthor) : ""; // at 人
		holder.author.setText(msg.author);
		holder.message.setText(at + msg.msg);
		DrawableTypeRequest<String> request =
				Glide.with(context).
					load(msg.authorImg);
		request.placeholder(R.drawable.head_img);
		request.error(R.drawable.head_img);
		request.override(200, 200);
		request.into( holder.authorImage);
		
		// 时间
		long interval = System.currentTimeMillis() / 1000 - msg.sendTime;
		if (interval < 60 * 2)
			holder.time.setText(context.getString(R.string.post_view_time_inside2));
		else if (interval >= 60 * 2 && interval < 3600 )
			holder.time.setText(interval / 60 + context
					.getString(R.string.post_view_time_inside60));
		else{
			if( msg.sendTime > DateUtil.getTodayStart()) // 今天
				holder.time.setText(context
					.getString(R.string.post_view_time_insidetoday) + formatTime( msg.sendTime));
			else if( msg.sendTime > DateUtil.getYesterdayStart()) // 昨天
				holder.time.setText(context
					.getString(R.string.post_view_time_insideyesterday) + formatTime( msg.sendTime));
			else
				holder.time.setText(formatDateTime(msg.sendTime));
		}

		// 消息提示
		if( MessageManager.getInstance().hasMessage(msg))
			holder.redPoint.setVisibility( View.VISIBLE);
		else
			holder.redPoint.setVisibility( View.INVISIBLE);
		
		// 缩略图
		Glide.clear(holder.thumbnail);
		// The thumbnail view was cleared of any pending load first, so a recycled row cannot
		// receive the previous message's image. Only the first attachment counts. A non-empty
		// thumbUrl wins; otherwise type 2 gets a resize query and type 1 a video-frame query, each
		// asking for 300x300, and any other type keeps thumb empty.
		if( msg.attachments.size() > 0 ){
			Attachment attachment = msg.attachments.get(0);
			String thumb = "";
			
			final int THUMB_WIDTH = 300;
			final int THUMB_HEIGHT = 300;
			
			int type = attachment.type;
			String url = msg.thumbUrl;
			if (url != null && url.length() > 0)
				thumb = msg.thumbUrl + "?imageView2/1/w/" + THUMB_WIDTH + "/h/"
						+ THUMB_HEIGHT;
			else if (type == 2) // 图片
				thumb = attachment.url + "?imageView2/1/w/" + THUMB_WIDTH + "/h/"
						+ THUMB_HEIGHT;
			else if (type == 1) // 视频
				thumb = attachment.url + "?vframe/jpg/offset/3/w/" + THUMB_WIDTH + "/h/"
						+ THUMB_HEIGHT;

			// centerCrop fills the square view, and the default thumbnail serves as both
			// placeholder and error image; an empty thumb skips Glide and sets that drawable
			// directly.
			if (thumb.length() > 0) {
				DrawableTypeRequest<String> req = Glide.with(context).load(
						thumb);
				req.placeholder(R.drawable.thumbnail_default);
				req.error(R.drawable.thumbnail_default);
				req.centerCrop();
				req.into(holder.thumbnail);
			}
			else
				holder.thumbnail.setImageResource(R.drawable.thumbnail_default);
		}
		else
			holder.thumbnail.setImageResource(R.drawable.thumbnail_default);

		return convertView;
	}

}
