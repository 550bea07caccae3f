/*
 * Page that holds child pages and shows one at a time. The host's menu, result, pause and resume
 * calls are forwarded to the current child only. onDestroy destroys every registered child.
 * Switching pages through setCurPagerView deactivates the old child before activating the new one,
 * so each child's isActive and show and hide hooks follow the switch.
 */
package com.car.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A page that shows its own pages over it, one at a time. */
public abstract class IPagerViewParent extends IPagerView {
    /**
     * Only registered pages are destroyed in onDestroy; a current page that was never registered
     * is not.
     */
    private final List<IPagerView> pagerViews = new ArrayList<>();
    private IPagerView curPagerView;

    public IPagerViewParent(Context context) {
        super(context);
    }

    public IPagerViewParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPagerViewParent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This overloads the View form, not IPagerView.onCreate(Bundle), so the Bundle chain is not
     * started from here.
     */
    public void onCreate(View root) {
    }

    public void registerPagerView(IPagerView view) {
        pagerViews.add(view);
    }

    public IPagerView getCurPagerView() {
        return curPagerView;
    }

    public void setCurPagerView(IPagerView view) {
        // Choosing the page already shown does nothing, so it is not shown twice.
        if (curPagerView == view) {
            return;
        }
        if (curPagerView != null) {
            curPagerView.onDeactivate();
        }
        curPagerView = view;
        // Passing null hides the current page and leaves none shown.
        if (view != null) {
            view.onActivate();
        }
    }

    public void setTitle(int resId) {
        // The title is set only when the page sits directly in an Activity context.
        if (getContext() instanceof Activity) {
            BaseActivity.resetActionBar((Activity) getContext(), resId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // With no current page, no menu is made.
        return curPagerView != null && curPagerView.onCreateOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return curPagerView != null && curPagerView.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (curPagerView != null) {
            curPagerView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityPause() {
        if (curPagerView != null) {
            curPagerView.onActivityPause();
        }
    }

    @Override
    public void onActivityResume() {
        if (curPagerView != null) {
            curPagerView.onActivityResume();
        }
    }

    @Override
    public void onDestroy() {
        // Each registered page gets the full destroy chain before the list is cleared and no page
        // stays current.
        for (IPagerView view : pagerViews) {
            view.onDestroy();
        }
        pagerViews.clear();
        curPagerView = null;
    }
}
