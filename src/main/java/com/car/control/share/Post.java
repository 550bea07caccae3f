/*
 * Holds one post's author, subject, counters and attachment list, and builds it from a server JSON
 * object; it is Serializable so it can be passed between components.
 */
package com.car.control.share;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Post implements Serializable {
	public int postId;
	public String author;
	public String authorImage;
	public long authorId;
	public String subject;
	public String location;
	public int time;
	public int views;
	public int upCount;
	public int commentCount;
	public final ArrayList<Attachment> attachments;
	public String thumbUrl;
	public long updatedAt;

	public Post() {
		this.attachments = new ArrayList<Attachment>();
		// fromJson replaces this with optString's result, which is an empty string, not null, when
		// the key is missing.
		this.thumbUrl = null;
	}

	/**
	 * Missing scalar keys fall back to opt defaults of 0 or an empty string. A missing "atts"
	 * array makes getJSONArray throw, which is caught, so the method returns null. Attachments
	 * that parse to null are skipped, so three entries with one bad one give a post with two
	 * attachments.
	 */
	static Post fromJson(final JSONObject obj) {
		try {
			Post post = new Post();
			post.postId = obj.optInt("postid");
			post.author = obj.optString("author");
			post.authorImage = obj.optString("authorimg");
			post.authorId = obj.optLong("authorid");
			post.subject = obj.optString("subject");
			post.location = obj.optString("location");
			post.time = obj.optInt("time");
			post.views = obj.optInt("views");
			post.upCount = obj.optInt("up");
			post.commentCount = obj.optInt("comments");
			post.thumbUrl = obj.optString("thumburl");
			JSONArray atts = obj.getJSONArray("atts");
			for (int i = 0; i < atts.length(); ++i) {
				Attachment att = Attachment.fromJson(atts.getJSONObject(i));
				if (att != null) {
					post.attachments.add(att);
				}
			}
			// A post left with no usable attachments is dropped, and the method returns null.
			if (post.attachments.size() == 0) {
				Log.w("Post", "ignore empty atts:" + post.postId);
				return null;
			}
			return post;
		} catch (Exception e) {
			Log.e("Post", "fromJson exception:", e);
		}
		return null;
	}
}
