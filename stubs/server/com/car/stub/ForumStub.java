package com.car.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Stand-in for the forum API server (http://forum-server.example:10000/api/ and the same API at
 * api.example and api-server.example): a POST body is an action name glued to its JSON. Keeps posts,
 * comments, likes and views in memory and answers postlist, postget, postdel, postedit, commentlist,
 * commentadd, commentdel and authordel from them, and pushes a new comment to the post's author and to the
 * user it answers as a "forum" message of the cloud server (CloudServerStub); other actions (uploadtoken, postadd, ...) are
 * registered by their owners with {@link #action}. Replies are plain JSON, HTTP 200 with "ret".
 */
public final class ForumStub {
    private static final Map<String, Function<JSONObject, JSONObject>> actions = new HashMap<>();
    /** posts, newest first */
    private static final List<JSONObject> posts = new ArrayList<>();
    private static final Map<Integer, List<JSONObject>> comments = new HashMap<>();
    /** forum profiles set by tests: author, authorid, authorimg by uid */
    private static final Map<String, JSONObject> users = new HashMap<>();
    private static int lastId;
    private static volatile boolean down;

    public static synchronized void start() {
        StubHttp.start();
        for (String host : new String[] {"forum-server.example", "api.example", "api-server.example"}) {
            StubHttp.route(host, "/api/", ForumStub::handle);
        }
        if (!actions.containsKey("postlist")) {
            builtin("postlist", ForumStub::postList);
            builtin("postget", ForumStub::postGet);
            builtin("postdel", ForumStub::postDel);
            builtin("postedit", ForumStub::postEdit);
            builtin("commentlist", ForumStub::commentList);
            builtin("commentadd", ForumStub::commentAdd);
            builtin("commentdel", ForumStub::commentDel);
            builtin("authordel", ForumStub::authorDel);
        }
    }

    private interface Action {
        JSONObject apply(JSONObject request) throws JSONException;
    }

    private static void builtin(String name, Action a) {
        action(name, request -> {
            try {
                return a.apply(request);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    public static synchronized void action(String name, Function<JSONObject, JSONObject> fn) {
        actions.put(name, fn);
    }

    private static synchronized Function<JSONObject, JSONObject> action(String name) {
        return actions.get(name);
    }

    /** While down, every request fails with HTTP 503, as an unreachable server does for the app. */
    public static void setDown(boolean isDown) {
        down = isDown;
    }

    /** Forgets every post, comment and profile. */
    public static synchronized void reset() {
        down = false;
        posts.clear();
        comments.clear();
        users.clear();
    }

    /** Sets the forum profile of a user (else the user's cloud account gives it). */
    public static synchronized void user(String uid, String author, long authorId, String authorImg) {
        try {
            users.put(uid, new JSONObject().put("author", author).put("authorid", authorId).put("authorimg", authorImg));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A user's forum profile: author, authorid (the cloud account's id), authorimg; null if the user is unknown. */
    private static JSONObject author(String uid) throws JSONException {
        if (users.containsKey(uid)) return users.get(uid);
        JSONObject account = CloudServerStub.account(uid);
        return account == null ? null : new JSONObject().put("author", account.optString("nickname"))
                .put("authorid", account.optLong("id")).put("authorimg", account.optString("img"));
    }

    /** Publishes a post (fields as in postlist; "uid" names its author's cloud account); gives it a postid and time if it has none. */
    public static synchronized JSONObject addPost(JSONObject post) {
        try {
            return publish(post);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject publish(JSONObject post) throws JSONException {
        JSONObject author = author(post.optString("uid"));
        if (author != null) copy(author, post);
        if (!post.has("postid")) post.put("postid", ++lastId);
        if (!post.has("time")) post.put("time", System.currentTimeMillis() / 1000);
        post.put("forumid", post.optInt("forumid", 1)).put("views", post.optInt("views")).put("up", post.optInt("up"));
        post.put("comments", 0);
        int i = 0;
        while (i < posts.size() && posts.get(i).optLong("time") > post.optLong("time")) i++;
        posts.add(i, post);
        comments.put(post.optInt("postid"), new ArrayList<>());
        return post;
    }

    public static synchronized JSONObject post(int postId) {
        for (JSONObject p : posts) {
            if (p.optInt("postid") == postId) return p;
        }
        return null;
    }

    public static synchronized List<JSONObject> comments(int postId) {
        return comments.get(postId);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String body = new String(StubHttp.body(ex), StandardCharsets.UTF_8);
        if (down) {
            StubHttp.reply(ex, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int brace = body.indexOf('{');
        byte[] reply;
        try {
            Function<JSONObject, JSONObject> fn = brace < 0 ? null : action(body.substring(0, brace));
            JSONObject request = new JSONObject(brace < 0 ? "{}" : body.substring(brace));
            reply = (fn == null ? ret(404).toString() : apply(fn, request)).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            StubHttp.reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubHttp.reply(ex, 200, "application/json", reply);
    }

    private static synchronized String apply(Function<JSONObject, JSONObject> fn, JSONObject request) {
        return fn.apply(request).toString();
    }

    private static JSONObject ret(int ret) throws JSONException {
        return new JSONObject().put("ret", ret);
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    /** newest first; history=1 gives the posts older than updatetm */
    private static JSONObject postList(JSONObject req) throws JSONException {
        JSONArray list = new JSONArray();
        long before = req.optInt("history") == 1 && req.optLong("updatetm") > 0 ? req.optLong("updatetm") : Long.MAX_VALUE;
        for (JSONObject p : posts) {
            if (list.length() < req.optInt("count", 20) && p.optLong("time") < before
                    && p.optInt("forumid") == req.optInt("forumid", 1)) list.put(p);
        }
        return ret(0).put("list", list);
    }

    private static JSONObject postGet(JSONObject req) throws JSONException {
        JSONObject p = post(req.optInt("postid"));
        if (p == null) return ret(500);
        return new JSONObject(p.toString()).put("ret", 0);
    }

    private static JSONObject postDel(JSONObject req) throws JSONException {
        JSONObject p = post(req.optInt("postid"));
        if (p == null) return ret(500);
        if (!isAuthor(req.optString("uid"), p)) return ret(403);
        posts.remove(p);
        comments.remove(p.optInt("postid"));
        return ret(0);
    }

    private static JSONObject postEdit(JSONObject req) throws JSONException {
        JSONObject p = post(req.optInt("postid"));
        if (p == null) return ret(500);
        p.put("up", p.optInt("up") + req.optInt("up"));
        p.put("views", p.optInt("views") + req.optInt("views"));
        return ret(0);
    }

    /** newest first; a time gives the comments older than it */
    private static JSONObject commentList(JSONObject req) throws JSONException {
        List<JSONObject> all = comments.get(req.optInt("postid"));
        if (all == null) return ret(500);
        JSONArray list = new JSONArray();
        long before = req.optLong("time") > 0 ? req.optLong("time") : Long.MAX_VALUE;
        for (JSONObject c : all) {
            if (list.length() < req.optInt("count", 10) && c.optLong("time") < before) list.put(c);
        }
        return ret(0).put("list", list);
    }

    /** the author's name, id and picture come from the uid */
    private static JSONObject commentAdd(JSONObject req) throws JSONException {
        JSONObject author = author(req.optString("uid"));
        JSONObject p = post(req.optInt("postid"));
        if (author == null) return ret(401);
        if (p == null) return ret(500);
        JSONObject c = new JSONObject(req.toString()).put("commentid", ++lastId);
        copy(author, c);
        comments.get(p.optInt("postid")).add(0, c);
        p.put("comments", p.optInt("comments") + 1);
        JSONObject cont = new JSONObject(c.toString()).put("subject", p.optString("subject"))
                .put("thumburl", p.optString("thumburl")).put("atts", p.optJSONArray("atts"));
        Set<String> to = new LinkedHashSet<>();     // the post's author and the user answered
        to.add(p.optString("uid"));
        for (JSONObject other : comments.get(p.optInt("postid"))) {
            if (other.optLong("authorid") == req.optLong("at")) to.add(other.optString("uid"));
        }
        to.remove(req.optString("uid"));
        to.remove("");
        for (String uid : to) CloudServerStub.message(uid, req.optString("uid"), "forum", cont.toString());
        return ret(0).put("commentid", c.optInt("commentid"));
    }

    private static JSONObject commentDel(JSONObject req) throws JSONException {
        JSONObject p = post(req.optInt("postid"));
        if (p == null) return ret(500);
        List<JSONObject> list = comments.get(p.optInt("postid"));
        for (JSONObject c : list) {
            if (c.optLong("commentid") == req.optLong("commentid")) {
                if (!c.optString("uid").equals(req.optString("uid"))) return ret(403);
                list.remove(c);
                p.put("comments", p.optInt("comments") - 1);
                return ret(0);
            }
        }
        return ret(500);
    }

    /** removes every post and comment of the user */
    private static JSONObject authorDel(JSONObject req) throws JSONException {
        String uid = req.optString("uid");
        posts.removeIf(p -> isAuthor(uid, p));
        for (List<JSONObject> list : comments.values()) list.removeIf(c -> c.optString("uid").equals(uid));
        return ret(0);
    }

    private static boolean isAuthor(String uid, JSONObject post) {
        return post.optString("uid").equals(uid);
    }
}
