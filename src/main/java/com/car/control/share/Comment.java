/*
 * Holds one forum comment parsed from JSON: the forum, post and comment ids, the author's name, id
 * and image, the text, the time and the comment it replies to.
 */
package com.car.control.share;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public final class Comment implements Serializable {
     public long   forumId;
     public long   postId;
     public long   commentId;
     public String userId;
     public String authorName;
     public long   authorId;
     public String authorImage;
     public String message;
     public long   replyToId;
     public String replyToAuthor;
     public long   time;

     /**
      * The JSON keys differ from the field names: "uid" fills userId, "msg" fills message, "at"
      * fills replyToId and "atauthor" fills replyToAuthor. Missing keys give 0 or an empty string.
      * Any exception is logged and yields null.
      */
     static Comment fromJson(JSONObject object) {
            try {
                Comment comment   = new Comment();
                comment.commentId = object.optLong("commentid");
                comment.forumId   = object.optLong("forumid");
                comment.postId    = object.optLong("postid");
                comment.userId    = object.optString("uid");

                comment.authorName  = object.optString("author");
                comment.authorId    = object.optLong("authorid");
                comment.authorImage = object.optString("authorimg");
                comment.replyToId   = object.optLong("at");
                comment.replyToAuthor = object.optString("atauthor");
                comment.time      = object.optLong("time");
                comment.message   = object.optString("msg");
                return comment;
            } catch (Exception ee) {
                Log.e("Post", "fromJson exception:", ee);
                return null;
            }
     }
}
