package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook share SDK (not served here: there is no Facebook app). The dialog records what it
 * was given, in order, so that it can be seen.
 */
public class ShareDialog {
    public static final List<ShareContent> shown = new ArrayList<>();

    public static void show(Activity activity, ShareContent content) {
        shown.add(content);
    }
}
