/*
 * Base for pages of the main screen. Each hook a host calls forwards by default to an
 * alternate-named hook, ending in an empty or false default. Pages can override whichever name
 * they use, and it is still reached. A page that overrides an earlier hook in a chain without
 * calling super cuts off the later ones. onActivate and onDeactivate also track whether the page
 * is the visible one.
 */
package com.car.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A page of the main screen (a tab, or a page shown over a tab). The pages override hooks of
 * three families under different names; each default hands on to the next, so every page's own
 * hook is reached from the one its host calls.
 */
public abstract class IPagerView extends FrameLayout {
    /**
     * True between onActivate and onDeactivate; read through isActive.
     */
    private boolean active;

    public IPagerView(Context context) {
        super(context);
    }

    public IPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getTitle() {
        return "";
    }

    public void onCreate(Bundle params) {
        onActivityCreate(params);
    }

    public void onActivityCreate(Bundle params) {
    }

    public void onActivate() {
        // Set before onPageShow, so isActive is already true inside it.
        active = true;
        onPageShow();
    }

    public void onDeactivate() {
        // Cleared before onPageHide, so isActive is already false inside it.
        active = false;
        onPageHide();
    }

    public boolean isActive() {
        return active;
    }

    public void onPageShow() {
    }

    public void onPageHide() {
    }

    public void onActivityPause() {
        onPause();
    }

    public void onPause() {
        pause();
    }

    public void pause() {
    }

    public void onActivityResume() {
        resume();
    }

    public void resume() {
    }

    public void onDestroy() {
        onActivityDestroy();
    }

    public void onActivityDestroy() {
        release();
    }

    public void release() {
    }

    /**
     * Returns true when the page used the Back press; false lets the host handle it.
     */
    public boolean onBackPressed() {
        return handleBack();
    }

    public boolean handleBack() {
        return hideCurView();
    }

    public boolean hideCurView() {
        return false;
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // Returns true only when a hook down the chain added a menu.
        return createMenu(inflater, menu);
    }

    public boolean createMenu(MenuInflater inflater, Menu menu) {
        return onCreateMenu(inflater, menu);
    }

    public boolean onCreateMenu(MenuInflater inflater, Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only when a hook down the chain handled the item.
        return handleMenuItem(item);
    }

    public boolean handleMenuItem(MenuItem item) {
        return onMenuItemSelected(item);
    }

    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onShareViewCreated(View view) {
    }
}
