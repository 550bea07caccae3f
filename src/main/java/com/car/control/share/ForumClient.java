/*
 * Talks to the forum server over HTTP: each public Async method starts a new named thread that
 * builds a JSON token and hands it to sendRequest. sendRequest posts the endpoint name followed by
 * the token text, reads the whole reply into a buffer and calls a ResponseHandler on that same
 * worker thread. Each handler reads "ret" from the reply JSON and reports the outcome. Most
 * results are posted to the main thread through mainHandler, to the listener set by the matching
 * setter, while post details go straight to the caller's PostDetailListener on the worker thread.
 * The first page of the post list is also kept in a compressed file cache, which is replayed
 * before the network request.
 */
package com.car.control.share;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.car.common.util.StreamSaver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛客户端，负责论坛的通信操作，包括拉取数据、拉取评论列表、发布评论、点赞、浏览量自动提交等
 */
public final class ForumClient
{
	/**
	 * 调试用的Tag
	 */
	protected static final String TAG = "a";

	/**
	 * Listener fields are read when a posted Runnable runs, not when the request starts, so
	 * replacing or clearing a listener mid-request changes who gets the result.
	 */
	private PostListListener postListListener;
	
	private PostDelListener postDelListener;

	private PostEditListener postEditListener;

	private CommentListListener commentListListener;

	private CommentAddListener commentAddListener;

	private CommentDelListener commentDelListener;

	private AuthorDelListener authorDelListener;

	/**
	 * 用于在ui线程中处理数据
	 */
	private Handler mainHandler = new Handler();

	/**
	 * 最外层服务器返回通知，主要用于统一处理网上返回的异常，如服务器网络无法连接的问题，这个直接在服务器应用返回结果之前就发生了
	 *
	 */
	interface ResponseHandler
	{
		/***
		 * 服务器返回信息
		 * @param code http状态码，出错时为-1，来自本地缓存时为210
		 * @param data  服务器返回的数据
		 * @param dataLen 返回数据的长度
		 */
		void onResponse(int code,byte[] data,int dataLen);
	}

	public void setAuthorDelListener(AuthorDelListener authorDelListener) {
		this.authorDelListener = authorDelListener;
	}

	/**
	 * Posting to mainHandler runs the listener on the thread whose Looper created this client;
	 * result is the server's "ret" or -1.
	 */
	private void notifyAuthorDel(final int result) {
		Runnable r = new Runnable() {
			public void run() {
				if (authorDelListener != null) {
					authorDelListener.onAuthorDeleted(result);
				}
			}
		};
		mainHandler.post(r);
	}

	public interface AuthorDelListener {
		void onAuthorDeleted(int result);
	}

	public void setPostListListener(PostListListener postListListener)
	{
		this.postListListener=postListListener;
	}
	
	/**
	 * posts is null whenever result is -1; history is passed back unchanged so the caller can tell
	 * which kind of page load finished.
	 */
	private void notifyPostList(final ArrayList<Post> posts, final int history,final int result)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (postListListener != null)
				{
					// For a cached first page this can fire twice: once with the cached copy and
					// once with the server's reply.
					postListListener.onPostListLoaded(posts,history, result);
				}
			}
		};

		mainHandler.post(r);
	}


	/**
	 * Unlike the other listeners, this one is called on the worker thread, not through
	 * mainHandler.
	 */
	public interface PostDetailListener
	{
		void onPostDetail(int result, Post post);
	}

    public interface PostListListener
    {
    	void onPostListLoaded(ArrayList<Post> posts,int history,int result);
    }
    
    public void setPostDelListener(PostDelListener postDelListener)
	{
		this.postDelListener=postDelListener;
	}

    /**
     * position is echoed back unchanged so the caller can find the matching row; it is never sent
     * to the server.
     */
    private void notifyPostDel(final int result,final int position)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run() {
				if (postDelListener!=null)
				{
					postDelListener.onPostDeleted(result,position);
				}
			}
		};

		mainHandler.post(r);
	}
	
	public interface PostDelListener
	{
		void onPostDeleted(int result,int position);	
	}
    
	public void setPostEditListener(PostEditListener postEditListener)
	{
		this.postEditListener=postEditListener;
	}
	
	/**
	 * action is echoed back: 0 means the request added one "up", 1 one "views" (see
	 * editPostRequest).
	 */
	private void notifyPostEdit(final int result,final int action)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run() {
				if (postEditListener!=null)
				{
					postEditListener.onPostEdited(result,action);
				}
			}
		};

		mainHandler.post(r);
	}
	
    
    public interface PostEditListener
    {
    	void onPostEdited(int result,int action);	
    }

    /**
     * 获取论坛贴子列表，在新的线程中执行
     */
    public void loadPostListAsync(final Context context,final int forum,final long updatetm,final int count,final int history)
    {
    	Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				fetchPostListCached(context, forum, updatetm, count, history);
			}
		};

    	// Each call starts its own thread, so overlapping calls may finish and notify in any
    	// order.
    	new Thread(r,"postlist").start();
    }
    
    
    /**
     * 删除指定贴子
     */
    public void deletePostAsync(final String uid,final int postId,final int position)
    {
    	Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				deletePostRequest(uid, postId,position);
			}
		};

    	new Thread(r,"postdel").start();
    }

	/**
	 * The result goes to authorDelListener; if building the token fails, the request returns
	 * without any notification.
	 */
	public void deleteAccountAsync(final String uid,final int postId)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				deleteAuthorPostRequest(uid, postId);
			}
		};

		new Thread(r,"delaccount").start();
	}
    
    
    /**
     * detailListener may be null, in which case the result is dropped.
     */
    public void loadPostDetailAsync(final int postId, final PostDetailListener detailListener) {
    	Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				loadPostDetailRequest(postId, detailListener);
			}
		};

    	new Thread(r,"postDetail").start();
    }


	public void setCommentListListener(CommentListListener commentListLoadListener)
	{
		this.commentListListener=commentListLoadListener;
	}


	/**
	 * comments is null whenever result is -1.
	 */
	private void notifyCommentList(final List<Comment> comments, final int history,final int result)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (commentListListener !=null)
				{
					commentListListener.onCommentsLoaded(comments, history, result);
				}
			}
		};

		mainHandler.post(r);
	}

	public interface CommentListListener
	{
		void onCommentsLoaded(List<Comment> comments,int history,int result);
	}

	public void setCommentAddListener(CommentAddListener commentUploadListener)
	{
		this.commentAddListener=commentUploadListener;
	}


	/**
	 * commentId is -1 when the reply had no "commentid" or the request failed.
	 */
	private void notifyCommentAdd(final int result,final int commentId)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (commentAddListener !=null)
				{
					commentAddListener.onCommentAdded(result,commentId);
				}
			}
		};

		mainHandler.post(r);
	}

	public interface CommentAddListener
	{
		void onCommentAdded(int result,int commentId);
	}

	public void setCommentDelListener(CommentDelListener commentDelListener)
	{
		this.commentDelListener=commentDelListener;
	}


	private void notifyCommentDel(final int result,final int position)
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				if (commentDelListener !=null)
				{
					commentDelListener.onCommentDeleted(result,position);
				}
			}
		};

		mainHandler.post(r);
	}

	public interface CommentDelListener
	{
		void onCommentDeleted(int result,int position);
	}

    public void loadCommentsAsync(final int postId, final int time, final int count, final int sort)
    {
    	Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				loadCommentsRequest(postId, time, count, sort);
			}
		};

    	new Thread(r,"commentlist").start();
    }

    public void addCommentAsync(final Comment comment)
    {
    	Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				addCommentRequest(comment);
			}
		};

    	new Thread(r,"commentadd").start();
    }

    public void deleteCommentAsync(final String uid, final long postId,final long cid,final int pos)
    {
    	Runnable r = new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			deleteCommentRequest(uid,postId,cid,pos);
    		}
    	};

    	new Thread(r,"commentdel").start();
    }

    /**
     * Only ret 0 in an HTTP 200 reply gives 0; any other ret, status, parse error or missing body
     * gives -1, so the server's own error code is not passed on. If building the token fails, the
     * method returns with no notification.
     */
    private void deletePostRequest(final String uid, final int postId,final int position) {
		JSONObject token=new JSONObject();
		try {
			token.put("uid", uid);
			token.put("postid",postId);
		} catch (JSONException e) {
			Log.e(TAG, "postdel token json err:", e);
			return;
		}

    	ResponseHandler handler=new ResponseHandler() {
			@Override
			public void onResponse(int status, byte[] responseData, int responseLen) {
				try {
					String responseString =
			                responseData == null ? "null" : new String(responseData, 0, responseLen);
					int ret = -1;
					if (status == HttpURLConnection.HTTP_OK && responseData != null) {
						JSONObject jsonData = new JSONObject(responseString);
						ret = jsonData.optInt("ret", -1);
						if (ret == 0) {
							notifyPostDel(0, position);
							return;
						} else {
							Log.w(TAG, "postdel err:" + responseString);
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "postdel exception:", e);
				}
				notifyPostDel(-1, position);
			}
		};

		sendRequest("postdel",token,handler);
	}


	/**
	 * action 0 adds "up":1 and action 1 adds "views":1; any other value sends only uid and postid.
	 */
	private void editPostRequest(final String uid, final int postId,final int action) {
		JSONObject token=new JSONObject();
		try {
			token.put("uid", uid);
			token.put("postid",postId);
			if (action == 0) {
				token.put("up",1);
				
			} else if (action == 1) {
				token.put("views",1);
			}
		} catch (JSONException e) {
			Log.e(TAG, "postedit token json err:", e);
			return;
		}

    	ResponseHandler handler=new ResponseHandler() {
			@Override
			public void onResponse(int status, byte[] responseData, int responseLen) {
				try {
					String responseString =
                        responseData == null ? "null" : new String(responseData, 0, responseLen);
					int ret = -1;
					if (status == HttpURLConnection.HTTP_OK && responseData != null) {
						JSONObject jsonData = new JSONObject(responseString);
						ret = jsonData.optInt("ret", -1);
						if (ret == 0) {
							notifyPostEdit(0, action);
							return;
						} else {
							Log.w(TAG, "postedit err:" + responseString);
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "postedit exception:", e);
				}
				notifyPostEdit(-1, action);
			}
		};

		sendRequest("postedit",token,handler);
	}

	public void editPostAsync(final String uid, final int postId,final int action)
	{
		Runnable r=new Runnable() {
			@Override
			public void run() {
				editPostRequest(uid, postId, action);
			}
		};
		Thread t=new Thread(r,"postedit");
		t.start();
	}

    
    /**
     * The cache file is named forum_updatetm.gz under filesDir/jsonStorage, so forum 3 with
     * updatetm 0 uses "3_0.gz". Only the first page, where updatetm is 0, is ever read from or
     * written to the cache.
     */
    private void fetchPostListCached(final Context context, final int forum,final long updatetm,final int count,final int history)
    {
		JSONObject token=new JSONObject();
		try {
			token.put("forumid", forum);
			token.put("updatetm", updatetm);
			token.put("count", count);
			token.put("history", history);
		} catch (JSONException e) {
			Log.e(TAG, "upload token json err:", e);
			notifyPostList(null, history, -1);
			return;
		}
		String storage = "jsonStorage";
		final File dir = new File(context.getFilesDir(), storage);
		// True only when nothing exists at that path; the result of mkdir is not checked, so a
		// failure only shows when the cache file is written.
		if (!dir.exists() && !dir.isDirectory()) {
			dir.mkdir();
		}
		final File jsonFile = new File(dir, forum+"_"+updatetm+".gz");
		
		ResponseHandler handler=new ResponseHandler() {
			@Override
			public void onResponse(int status, byte[] responseData, int responseLen) {
				try {
					String responseString =
                        responseData == null ? "null" : new String(responseData, 0, responseLen);
					int ret = -1;
					// Status 210 marks data replayed from the cache file rather than fetched from
					// the server.
					if ((status == HttpURLConnection.HTTP_OK || status == 210) && responseData != null) {
						JSONObject jsonData = new JSONObject(responseString);
						ret = jsonData.optInt("ret", -1);
						if (ret == 0) {							
							ArrayList<Post> posts = new ArrayList<Post>();							
							JSONArray list = jsonData.getJSONArray("list");
							for(int i = 0; i < list.length(); i ++){
								 JSONObject jsonObject = list.getJSONObject(i);
								 Post item = Post.fromJson(jsonObject);
								 if (item != null) {
									posts.add(item);
									// Each parsed post records the updatetm it was requested with.
									item.updatedAt = updatetm;
								 }
							}
							// The listener is notified before the cache write, so if writing then
							// throws, the catch below sends a second notification with a null list
							// and -1.
							notifyPostList(posts, history, 0);
							
							// Only a fresh server reply for the first page overwrites the cache; a
							// 210 replay is not written back.
							if(status == HttpURLConnection.HTTP_OK && updatetm == 0){
								FileOutputStream out = new FileOutputStream(jsonFile);
								byte[] output = StreamSaver.compress(responseData);
								out.write(output);
								out.close();
							}else{
								Log.v(TAG, "onResponse from local file");
							}
							return;
						} else {
							Log.w(TAG, "postlist err:" + responseString);
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "postlist exception:", e);
				}
				notifyPostList(null, history, -1);
			}
		};
		
		// 先用本地缓存的第一页数据响应，随后再请求服务器
		if (jsonFile.exists() && jsonFile.length() > 0 && updatetm == 0) {
			FileInputStream in;
			try {
				in = new FileInputStream(jsonFile);
				// Reads the whole file in one read call sized by available(). The replay runs on
				// this thread before the network request, so the listener gets the cached page
				// first.
				if (in.available() > 0) {
					byte[] input = new byte[in.available()];
					in.read(input);
					in.close();
					byte[] dataBuf = StreamSaver.decompress(input);
					if(dataBuf != null){
						// Any read or decompress failure is only printed; the server request below
						// still runs.
						handler.onResponse(210,dataBuf ,dataBuf.length);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		
		this.sendRequest("postlist",token,handler);
		
    }

    /**
     * Calls detailListener directly on the worker thread. ret 0 gives a Post parsed from the whole
     * reply object; a non-zero ret gives that ret with an empty Post that carries only postId;
     * transport or parse failures give -1 and null.
     */
    private void loadPostDetailRequest(final int postId, final PostDetailListener detailListener)
    {
		JSONObject token=new JSONObject();
		try {
			token.put("postid", postId);
		} catch (JSONException e) {
			Log.e(TAG, "postDetail token json err:", e);
			if(detailListener != null){
				detailListener.onPostDetail(-1, null);
			}
			return;
		}

		ResponseHandler handler=new ResponseHandler() {
			@Override
			public void onResponse(int status, byte[] responseData, int responseLen) {
				try {
					String responseString =
                        responseData == null ? "null" : new String(responseData, 0, responseLen);
					if (status == HttpURLConnection.HTTP_OK && responseData != null) {
						Log.i(TAG, "responseString = " + responseString);
						JSONObject jsonData = new JSONObject(responseString);
						int ret = jsonData.optInt("ret", -1);
						if (ret == 0) {
							Post post = Post.fromJson(jsonData);
							if(detailListener != null){
								detailListener.onPostDetail(0, post);
							}
							return;
						} else {
							Post post = new Post();
							post.postId = postId;
							if(detailListener != null){
								detailListener.onPostDetail(ret, post);
							}
							return;
						}
					}
				} catch (Exception e) {
					Log.w(TAG, "postedit exception:", e);
				}
				if(detailListener != null){
					detailListener.onPostDetail(-1, null);
				}
			}
		};

		this.sendRequest("postget",token,handler);
    }
    
    

    /**
     * sort is sent as "history" and echoed to the listener as its history argument.
     */
    private void loadCommentsRequest(final int postId, final int time, final int count, final int sort)
    {
    	 JSONObject token=new JSONObject();
 		try {
 			token.put("postid", postId);
 			token.put("time", time);
 			token.put("count", count);
 			token.put("history", sort);
 		} catch (JSONException e) {
 			Log.e(TAG, "upload token json err:", e);
 			notifyCommentList(null, sort, -1);
 			return;
 		}

 		ResponseHandler handler=new ResponseHandler() {
 			@Override
 			public void onResponse(int status, byte[] responseData, int responseLen) {
 				try {
 					String responseString =
                         responseData == null ? "null" : new String(responseData, 0, responseLen);
 					int ret = -1;
 					if (status == HttpURLConnection.HTTP_OK && responseData != null) {
 						JSONObject jsonData = new JSONObject(responseString);
 						ret = jsonData.optInt("ret", -1);
 						if (ret == 0) {
 							
 							List<Comment> comments = new ArrayList<Comment>();
 							
 							JSONArray list = jsonData.getJSONArray("list");
 							for(int i = 0; i < list.length(); i ++){
 								JSONObject jsonObject = list.getJSONObject(i);
 								Comment item = Comment.fromJson(jsonObject);
 								if (item != null) {
 									comments.add(item);
 								}
 							}
 							
 							notifyCommentList(comments, sort, 0);
 							return;
 						} else {
 							Log.w(TAG, "postlist err:" + responseString);
 						}
 					}
 				} catch (Exception e) {
 					Log.w(TAG, "postlist exception:", e);
 				}
 				notifyCommentList(null, sort, -1);
 			}
 		};
 		
 		this.sendRequest("commentlist",token,handler);
    }

    /**
     * Reports the raw "ret" and "commentid" of an HTTP 200 reply; any other status gives -1, -1,
     * and a parse error reaches the catch, which also reports -1, -1.
     */
    private void addCommentRequest(final Comment comment)
    {
    	 JSONObject token=new JSONObject();
  		try {
  			token.put("forumid", comment.forumId);
  			token.put("postid", comment.postId);
  			token.put("uid", comment.userId);
  			token.put("at", comment.replyToId);
  			token.put("atauthor", comment.replyToAuthor);
  			token.put("time", comment.time);
  			token.put("msg", comment.message);
  		} catch (JSONException e) {
  			Log.e(TAG, "upload token json err:", e);
  			notifyCommentAdd(-1, -1);
  			return;
  		}

  		ResponseHandler handler=new ResponseHandler() {
			@Override
			public void onResponse(int status, byte[] responseData, int responseLen) {
				try {
					int commentId = -1;
					int result = -1;
						
					String responseString =
                        responseData == null ? null : new String(responseData, 0, responseLen);
					Log.d(TAG,"responseString: " + responseString);
					// responseString is null here, not "null", when there is no body, so this
					// check keeps the parse from running on a missing reply.
					if(status == 200 && responseString != null){
					
						JSONObject jsonData = new JSONObject(responseString);
						result = jsonData.optInt("ret", -1);
						commentId = jsonData.optInt("commentid", -1);	
					}
					notifyCommentAdd(result, commentId);
						
					return;
				} catch (Exception e) {
					Log.w(TAG, "postlist exception:", e);
				}
				notifyCommentAdd(-1, -1);
			}
		};
  		
  		this.sendRequest("commentadd",token,handler);
    }

	/**
	 * Reports the server's raw "ret" for an HTTP 200 reply and -1 otherwise.
	 */
	private void deleteAuthorPostRequest(String uid, int postId) {
		JSONObject token=new JSONObject();
		try {
			token.put("uid", uid);
			token.put("postid",postId);
		} catch (JSONException e) {
			Log.e(TAG, "postdel token json err:", e);
			return;
		}

		ResponseHandler handler = new ResponseHandler() {
			@Override
			public void onResponse(int status, byte[] responseData, int responseLen) {
				int result = -1;
				try {
					String responseString =
							responseData == null ? "null" : new String(responseData, 0, responseLen);
					Log.d(TAG, "onResponse: authordel => responseString="+responseString);
					if (status == 200 && responseData != null) {
						result = new JSONObject(responseString).optInt("ret", -1);
					}
				} catch (Exception e) {
					Log.w(TAG, "postdel exception:", e);
				}
				notifyAuthorDel(result);
			}
		};

		sendRequest("authordel", token, handler);
	}

    /**
     * Same pattern as addCommentRequest: the raw "ret" on HTTP 200, otherwise -1, with pos echoed
     * back.
     */
    private void deleteCommentRequest(final String uid, final long pid, final long cid, final int pos)
    {
    	JSONObject token=new JSONObject();
  		try {
  			token.put("uid", uid);
  			token.put("postid", pid);
  			token.put("commentid", cid);
  		} catch (JSONException e) {
  			Log.e(TAG, "commentdel json err:", e);
  			notifyCommentDel(-1,pos);
  			return;
  		}

  		ResponseHandler handler=new ResponseHandler() {
			@Override
			public void onResponse(int status, byte[] responseData, int responseLen) {
				try {
					int result = -1;
						
					String responseString =
                        responseData == null ? null : new String(responseData, 0, responseLen);
					if(status == 200 && responseString != null){
						JSONObject jsonData = new JSONObject(responseString);
						result = jsonData.optInt("ret", -1);
					}
					
					notifyCommentDel(result, pos);
					return;
				} catch (Exception e) {
					Log.w(TAG, "postlist exception:", e);
				}
				notifyCommentDel(-1,pos);
			}
		};
  		
  		sendRequest("commentdel",token,handler);
    }


    
    /**
     * Sends one POST per call, blocking the calling thread, and reports every outcome through
     * handler: status -1 with null data for transport errors, bad lengths or short reads.
     */
    private void sendRequest(final String userPath, final JSONObject token, final ResponseHandler handler)
	{
		HttpURLConnection conn = null;
		InputStream inStream;
		try {
			// The body is the endpoint name followed directly by the token's JSON text with no
			// separator, for example postdel{"uid":"u1","postid":5}, with keys in whatever order
			// JSONObject writes them.
			String content = userPath+token.toString();
			
			URL url = new URL("http://forum-server.example:10000/api/");
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);

			byte[] postData = content.getBytes();
			int postDataLen = postData.length;
			// Fixed-length mode streams the body without buffering it and sets Content-Length to
			// postDataLen.
			conn.setFixedLengthStreamingMode(postDataLen);

			OutputStream out = conn.getOutputStream();
			out.write(postData);
			out.flush();

			// The reply must declare a Content-Length from 1 to 16383 bytes. A reply without a
			// length reports -1 and counts as a failure, as does a length of 16384 or more, so
			// reply_len always fits the buffer below.
			final int reply_len = conn.getContentLength();
			if (reply_len <= 0 || reply_len >= 16 * 1024) {
				handler.onResponse(-1, null, 0);
				Log.e(TAG, "ContentLength:" + reply_len + " err");
				return;
			}

			final int BUFF_SIZE = 16 * 1024;
			byte[] receiveData = new byte[BUFF_SIZE];
			int readSize = -1;
			int offset = 0;
			inStream = conn.getInputStream();
			// read may return fewer bytes than asked for, so it loops until reply_len bytes have
			// arrived or the stream ends.
			while (offset < reply_len) {
				readSize = inStream.read(receiveData, offset, BUFF_SIZE - offset);
				if (readSize <= 0) {
					break;
				}
				offset += readSize;
			}

			// A short body, such as 100 bytes declared but 80 read, is reported as status -1 with
			// no data.
			if (offset != reply_len) {
				handler.onResponse(-1, null, 0);
				Log.w(TAG, "Unmatch ContentLength:" + reply_len + ",read:" + offset);
				return;
			}
			
			Log.d(TAG, "Read ContentLength:" + reply_len);
			// The reply is passed on whatever its status code; each handler checks the status
			// itself.
			handler.onResponse(conn.getResponseCode(), receiveData, offset);
			
		}  catch (Exception ex) {
			Log.w(TAG, "callAPIServer err:", ex);
			handler.onResponse(-1, null, 0);
		} finally {
			// disconnect runs on every path, including the early returns above.
			if (conn != null) {
				conn.disconnect();
				conn = null;
			}
		}
	}

	// clear storage
	public void deleteCachedPostList(final Context context, final int forum,final long updatetm) {
		String storage = "jsonStorage";
		File dir = new File(context.getFilesDir(), storage);
		// Builds the same path as fetchPostListCached, so the same forum and updatetm remove that
		// cache file; the result of delete is ignored.
		final File jsonFile = new File(dir, forum+"_"+ updatetm +".gz");
		jsonFile.delete();
	}


}
