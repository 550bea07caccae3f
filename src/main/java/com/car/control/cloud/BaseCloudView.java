/*
 * Base for cloud pages. It stores the context it is built with, sets up two 300 ms animations, and
 * animates every real visibility change of the page together with the window's root view.
 */
package com.car.control.cloud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import cn.carassist.carcloud.R;

import com.car.control.IPagerView;

public abstract class BaseCloudView extends IPagerView {
    protected AlphaAnimation fadeAnimation = new AlphaAnimation(1, 0);
    /**
     * Moves from one own height above its place (Y -1 relative to self) down to its own position,
     * with no horizontal motion.
     */
    protected TranslateAnimation slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
    Context context;

    public BaseCloudView(Context context) {
        super(context);
        this.context = context;
        initAnimations();
    }

    public BaseCloudView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initAnimations();
    }

    public BaseCloudView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.context = context;
        initAnimations();
    }


    public void initAnimations() {
        fadeAnimation.setDuration(300);
        slideAnimation.setDuration(300);
    }

    /**
     * Repeating the current visibility does nothing. Showing the page plays the enter animation on
     * this view and the exit animation on the root; hiding the page swaps them. No animation runs
     * when there is no root view.
     */
    @Override
    public void setVisibility(int visibility) {
        if (getVisibility() == visibility) {
            return;
        }
        super.setVisibility(visibility);
        View rootView = getRootView();
        if (rootView != null) {
            if (visibility == View.VISIBLE) {
                setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_enter));
                rootView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_exit));
            } else {
                setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.cloudview_exit));
                rootView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.root_cloudview_enter));
            }
        }
    }
}
