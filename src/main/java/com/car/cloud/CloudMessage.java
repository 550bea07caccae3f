/*
 * Builds a message from a server JSON object. Top-level keys fill the routing and content fields,
 * and when the type is "forum" the content string is parsed again as JSON to fill the post, author
 * and attachment fields. Parse errors are printed and the partly filled message is still returned.
 */
package com.car.cloud;

import com.car.control.share.Attachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudMessage {
	
	static CloudMessage fromJson(JSONObject json, String myid) {
		CloudMessage result = new CloudMessage();
		try {
			result.msgIndex = json.optLong("msgidx");
			result.from = json.optString("from");
			result.to = json.optString("to");
			result.msgType = json.optString("msgtp");
			result.content = json.optString("cont");
			result.sendTime = json.optLong("sendtime");
			result.download = json.optString("download");
			
			// A message with no recipient is treated as addressed to myid.
			if ((result.to == null) || (result.to.length() <= 0)) {
				result.to = myid;
			}
			
			// For example, msgtp "forum" with cont {"postid":7} gives postId 7 and 0 or empty for
			// the other forum fields. Invalid JSON in cont throws, is caught below, and leaves
			// every forum field at its default.
			if (result.msgType.equals("forum")) {
				json = new JSONObject(result.content);
				result.commentId = json.optLong("commentid");
				result.forumId = json.optLong("forumid");
				result.postId = json.optLong("postid");
				result.uid = json.optString("uid");
				String subject = json.optString("subject");
				result.author = json.optString("author");
				result.authorImg = json.optString("authorimg");
				result.authorId = json.optLong("authorid");
				result.msg = json.optString("msg");
				result.thumbUrl = json.optString("thumburl");
				result.atUserId = json.optLong("at");
				result.atAuthor = json.optString("atauthor");
				result.time = json.optLong("time");
				
				JSONArray jsonArray = json.optJSONArray("atts");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						// A null result from Attachment.fromJson skips that entry. An element that
						// is not a JSON object throws and ends the loop, keeping the attachments
						// added so far.
						Attachment at = Attachment.fromJson(jsonArray.getJSONObject(i));
						if(at != null) {
							result.attachments.add(at);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String content;
	public String msgType;
	public long msgIndex;
	public String from;
	public String to;
	public String download;
	public long forumId;
	public long postId;
	public long commentId;
	public String uid;
	public String thumbUrl = null;
	public String author, authorImg;
	public long authorId;
	public String msg;
	public long atUserId;
	public String atAuthor;
	public long time;
	public long sendTime;
	public final ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	
	/**
	 * fromJson never sets id, cookie, sentDone or status, so they keep their defaults (status 1,
	 * sentDone 0) until other code assigns them.
	 */
	public long id, cookie;

	public int sentDone = 0;

	public int status = 1;
	
	@Override
	public String toString() {
		String result;
		result = "\n" + "content: " + content + "\n";
		result += "msgType: " + msgType + "\n";
		result += "msgIndex: " + msgIndex + "\n";
		result += "from: " + from + "\n";
		result += "to: " + to + "\n";
		result += "download: " + download + "\n";
		result += "sendTime: " + sendTime + "\n";
		result += "sentDone: " + sentDone + "\n";
		
		return result;
	}
}
