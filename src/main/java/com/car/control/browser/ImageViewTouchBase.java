/*
 * An ImageView that shows a current bitmap through a composed matrix (a base matrix that fits or
 * center-crops the image to the view, then a support matrix for user zoom and pan) and lets a
 * horizontal drag slide in previous or next bitmaps drawn beside it. Touch moves update scrollX
 * and scrollY, which are judged against min and max bounds, and pan the support matrix. On release
 * startFling either snaps back or completes a slide. The FlingScroller then advances through
 * computeScroll. When the fling ends, a runnable queued for the end of the next onDraw rotates the
 * bitmaps between the previous, current and next slots and notifies the move listener. Work that
 * needs the view size before the first layout is stored as pending runnables and replayed in
 * onLayout.
 */
package com.car.control.browser;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 *
 * ImageViewTouch class. Use setOnBitmapMoveListener() to be notified when the
 * user flings to next/previous image
 *
 */
public class ImageViewTouchBase extends ImageView implements FlingListener {
    /**
     * Called from the queued swap runnable after the new current bitmap has already been installed
     * and the neighbour slots updated.
     */
    public interface OnBitmapMoveListener {
        public void onNextImage(ImageViewTouchBase imageTouchView);
        public void onPreviousImage(ImageViewTouchBase imageTouchView);
    }

    /**
     * Receives a bitmap that was replaced as the current image, but only when that bitmap is not
     * the new one and is not still held as the previous or next neighbour.
     */
    public interface BitmapRecycler {
        public void recycle(Bitmap bitmap);
    }

    /**
     * Both constructors funnel into init, so the scale detector, paint and scroller exist before
     * any image is set.
     */
    public ImageViewTouchBase(Context context) {
        super(context);
        init(context);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Setup and initialize the multi-touch zoom system for this ImageView.
     *
     * @param context
     */
    private void setupScaleDetector(Context context) {
        multiTouchEnabled = context.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");

        multiTouchEnabled = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // if this build of android does not support multi touch, disable it
            multiTouchEnabled = false;
        }
        // The detector is created only when none exists yet, so repeated setup reuses the same
        // instance.
        if (multiTouchEnabled && scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        } else if (!multiTouchEnabled && scaleDetector != null) {
            // if this build of android does not support multi touch, disable it
            scaleDetector = null;
        }
    }

    /**
     * Common initialization for all constructors: scale detector, paint and
     * fling scroller.
     */
    private void init(Context context) {
        // ImageView applies setImageMatrix only in MATRIX mode, so every placement in this class
        // depends on this line; the placement mode itself lives in myScaleType.
        setScaleType(ScaleType.MATRIX);
        setupScaleDetector(context);

        paint.setColor(Color.RED);
        paint.setDither(true);

        // The scroller is registered as fling listener below, so this view's onFlingEnd is the
        // hook that stages image swaps.
        flinger = new FlingScroller(getContext(), 20.0F);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        configuration.getScaledTouchSlop();
        configuration.getScaledMinimumFlingVelocity();
        // Caps the velocity computed on ACTION_UP, which in turn decides whether a slide past a
        // bound completes a swap.
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        flinger.setFlingListener(this);
    }

    /**
     * Zeroes the drag position and all bounds before a swap, so the incoming image starts at rest;
     * in CENTER_CROP the following reset-base call recomputes the bounds.
     */
    private void resetScrollOffsets() {
        scrollX = 0.0F;
        scrollY = 0.0F;
        minScrollX = 0.0F;
        maxScrollX = 0.0F;
        minScrollY = 0.0F;
        maxScrollY = 0.0F;
    }

    /**
     * Computes nextMatrix with the same placement rules as the current image. Before layout (width
     * 0) the work is deferred to onLayout, and a later call overwrites an earlier deferral. The
     * runnable reads the nextBitmap field when it runs, so it uses whatever neighbour is set by
     * then.
     */
    private void layoutNextImage() {
        if (nextBitmap != null) {
            if (getWidth() <= 0) {
                pendingNextLayout = new Runnable() {
                    @Override
                    public void run() {
                        setCurrentBitmap(new RotatedBitmap(nextBitmap), nextMatrix);
                    }
                };
            } else {
                setCurrentBitmap(new RotatedBitmap(nextBitmap), nextMatrix);
            }
        }
    }

    /**
     * Mirror of layoutNextImage for previousMatrix, deferred through pendingPrevLayout.
     */
    private void layoutPrevImage() {
        if (previousBitmap != null) {
            if (getWidth() <= 0) {
                pendingPrevLayout = new Runnable() {
                    @Override
                    public void run() {
                        setCurrentBitmap(new RotatedBitmap(previousBitmap), previousMatrix);
                    }
                };
            } else {
                setCurrentBitmap(new RotatedBitmap(previousBitmap), previousMatrix);
            }
        }
    }

    /**
     * Turns pinch gestures into relative zoom steps; it is only fed events when verticalFit is
     * enabled.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        public boolean onScale(ScaleGestureDetector detector) {
            // Rounds the factor to two decimals: 1.0349 becomes 103.49, which rounds to 103 and
            // gives 1.03. A factor within 0.01 of 1 returns false, so the detector keeps
            // accumulating movement until a step is large enough.
            long rounded = Math.round(detector.getScaleFactor() * 100.0F); //consider 2 digits of decimal part
            float scale = (float) (rounded / 100.0);

            boolean consumed = false;
            if (Math.abs(scale - 1) >= 0.01F) {
                if (scale > 1.0f) {
                    // Each event zooms by at most 1.25x either way; a factor of 0.7 is raised to
                    // 0.8, which becomes zoomOutBy(1.25).
                    scale = Math.min(scale, 1.25F);
                    zoomInBy(scale);
                } else {
                    scale = Math.max(scale, 0.8F);
                    zoomOutBy(1.0f / scale);
                }
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();

                consumed = true;
            }
            return consumed;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // While set, ACTION_MOVE skips dragging, zoomOutBy skips its settling fling and
            // ACTION_UP starts no fling; it is cleared only on ACTION_UP.
            scaling = true;
            return true;
        }

        /**
         * Nothing happens here, so scaling stays true until the finger lifts.
         */
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /**
     * Chooses where a released drag should settle and whether it completes a swap. The vertical
     * axis just snaps back to the nearest bound unless verticalFit is set. The horizontal axis
     * either snaps back or, when a neighbour exists and the release velocity points the same way,
     * slides the rest of a view width.
     */
    public void startFling() {
        // Starting at 0 means a fling that only snaps back leaves onFlingEnd nothing to do.
        swapDirection = 0;
        float dy = 0.0F;
        float dx = 0.0F;
        if (scrollY < minScrollY || scrollY > maxScrollY) {
            if (!verticalFit) {
                if (scrollY > maxScrollY) {
                    dy = maxScrollY - scrollY;
                } else {
                    dy = minScrollY - scrollY;
                }
            }
        }

        if (scrollX < minScrollX || scrollX > maxScrollX) {
            float deltaX = 0.0F;
            // Dragged right past the bound, so the previous image shows at the left. With a width
            // of 1000, maxScrollX 0 and scrollX 300, deltaX is -700 and dx is 700, which carries
            // scrollX to 1000, where onDraw places the previous image at the origin.
            if (scrollX > maxScrollX) {
                deltaX = scrollX - maxScrollX - getWidth();
                if (previousBitmap != null && flingVelocityX > 0) {
                    swapDirection = 1;
                    dx = -deltaX;
                } else {
                    swapDirection = 0;
                    dx = maxScrollX - scrollX;
                }
            } else {
                // Dragged left past the bound. With a width of 1000, minScrollX 0 and scrollX
                // -300, deltaX is 700 and dx is -700, ending at -1000, where onDraw's next-image
                // translation becomes 0.
                deltaX = scrollX + getWidth() - minScrollX;
                if (nextBitmap != null && flingVelocityX < 0) {
                    swapDirection = 2;
                    dx = -deltaX;
                } else {
                    swapDirection = 0;
                    dx = minScrollX - scrollX;
                }
            }
        }

        // No scroll is started when neither axis has a distance to cover.
        if (dx != 0.0F || dy != 0.0F) {
            flinger.startScroll(dx, (int) scrollX, dy, (int) scrollY);
        }
    }

    @Override
    public void onFlingStart() {
    }

    /**
     * The swap is not done here. It is queued for the end of the next onDraw, after that frame is
     * drawn. ACTION_DOWN also calls this when it cuts a fling short, so an interrupted swap still
     * completes. The old current bitmap is placed into the opposite neighbour slot before the new
     * one is installed, so setImageBitmapWithRotation sees it as a neighbour and does not hand it
     * to the recycler.
     */
    @Override
    public void onFlingEnd() {
        if (swapDirection == 1) { // Go to the previous bitmap
            pendingDrawAction = new Runnable() {
                public void run() {
                    resetScrollOffsets();
                    setNextImageBitmap(currentBitmap.getBitmap());
                    setImageBitmapResetBase(previousBitmap, true);
                    setPrevImageBitmap(null);
                    if (moveListener != null)
                    {
                        moveListener.onPreviousImage(ImageViewTouchBase.this);
                    }
                }
            };
        } else if (swapDirection == 2) { // Go to the next bitmap
            pendingDrawAction = new Runnable() {
                public void run() {
                    resetScrollOffsets();
                    setPrevImageBitmap(currentBitmap.getBitmap());
                    setImageBitmapResetBase(nextBitmap, true);
                    setNextImageBitmap(null);
                    if (moveListener != null)
                    {
                        moveListener.onNextImage(ImageViewTouchBase.this);
                    }
                }
            };
        }
    }

    /**
     * While the scroller runs, pans by the difference between its position and the recorded
     * scroll, then stores that position. Vertical movement is applied to the matrix only when
     * zoomed or in CENTER_CROP, although scrollY is still updated. postInvalidate requests the
     * next frame so the animation keeps advancing.
     */
    @Override
    public void computeScroll() {
        if (flinger.computeScrollOffset()) {
            int newX = flinger.getCurrX();
            int newY = flinger.getCurrY();

            if (getScale() > 1 || ScaleType.CENTER_CROP == myScaleType) {
                panBy(newX - scrollX, newY - scrollY);
            } else {
                panBy(newX - scrollX, 0);
            }

            scrollX = newX;
            scrollY = newY;

            postInvalidate();
        }
    }

    /**
     * Calling computeScroll here advances the fling once per frame before the neighbours are
     * positioned from scrollX.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        computeScroll();
        // Past the right bound the previous image is shifted left by one width less the overshoot.
        // With a width of 1000, maxScrollX 0 and scrollX 250, the canvas moves by -750, so the
        // previous image's right 250 px show at the left edge.
        if (scrollX > maxScrollX && previousBitmap != null) {
            float translation = scrollX - maxScrollX;
            float deltaX = translation - getWidth();
            canvas.translate(deltaX, 0);
            // draw previous image on the left part
            canvas.drawBitmap(previousBitmap, previousMatrix, paint);
            // restore the canvas
            canvas.translate(-deltaX, 0);
        } else if (scrollX < minScrollX && nextBitmap != null) {
            // draw next image on the right part
            float translation = getWidth() + scrollX - minScrollX;
            // With a width of 1000, minScrollX 0 and scrollX -250, the translation is 750, so the
            // next image starts 250 px before the right edge.
            canvas.translate(translation, 0);
            canvas.drawBitmap(nextBitmap, nextMatrix, paint);
            // restore the canvas
            canvas.translate(-translation, 0);
        }
        // The current image is drawn after the neighbours, so it sits on top where they overlap.
        super.onDraw(canvas);
        // The swap runs after drawing and is then cleared, so it runs once; the bitmap changes it
        // makes trigger their own redraw.
        Runnable r = pendingDrawAction;
        if (r != null) {
            r.run();
            pendingDrawAction = null;
        }
    }

    /**
     * Base is applied first and support is post-concatenated, so zoom and pan act in view
     * coordinates after the fit. The same instance is returned and rebuilt on each call, and the
     * vertical-fit drag code reads its last composed value.
     */
    protected Matrix getImageViewMatrix() {
        imageViewMatrix.set(baseMatrix);
        imageViewMatrix.postConcat(supportMatrix);
        return imageViewMatrix;
    }

    /**
     * Fills the shared matrixValues array on every call and returns one entry from it.
     */
    protected float getMatrixValue(Matrix matrix, int whichValue) {
        matrix.getValues(matrixValues);
        return matrixValues[whichValue];
    }

    protected float getMatrixScale(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

    /**
     * Reads only the support matrix, so 1 means no user zoom whatever the base fit; MSCALE_X
     * equals the zoom while the support matrix holds only uniform scales and translations.
     */
    public float getScale() {
        return getMatrixScale(supportMatrix);
    }

    /**
     * Records the size used by computeMaxScale, then replays deferred work in this order: image
     * set, previous layout, next layout. It then refits the current base matrix to the new size
     * while keeping the user's support matrix. Neighbours are recomputed once after a
     * configuration change.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        viewWidth = right - left;
        viewHeight = bottom - top;

        // Each pending field is cleared before its runnable runs, so a runnable that finds the
        // width still 0 can store itself again.
        if (pendingImageSet != null) {
            Runnable r = pendingImageSet;
            pendingImageSet = null;
            r.run();
        }
        if (pendingPrevLayout != null) {
            Runnable r = pendingPrevLayout;
            pendingPrevLayout = null;
            r.run();
        }
        if (pendingNextLayout != null) {
            Runnable r = pendingNextLayout;
            pendingNextLayout = null;
            r.run();
        }

        if (currentBitmap.getBitmap() != null) {
            setCurrentBitmap(currentBitmap, baseMatrix);
            setImageMatrix(getImageViewMatrix());
        }

        // Set by onConfigurationChanged, so the neighbour matrices follow the new size on the next
        // layout.
        if (reloadOnLayout) {
            reloadOnLayout = false;
            layoutNextImage();
            layoutPrevImage();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        reloadOnLayout = true;
    }

    /**
     * BACK while zoomed in restores zoom 1 about the center and consumes the key; in every other
     * case the default handling decides.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (getScale() > 1.0f) {
                zoomToCenter(1.0f);
                handled = true;
            }
            break;
        default:
            break;
        }
        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Limits zoom to four times the larger bitmap-to-view ratio. A 4000x3000 bitmap in a 1000x1000
     * view gives max(4, 3) * 4 = 16. With no bitmap the limit is 1.
     */
    protected float computeMaxScale() {
        if (currentBitmap.getBitmap() == null) {
            return 1.0f;
        } else {
            return 4.0f
                    * Math.max((float) currentBitmap.getWidth() / (float) viewWidth,
                            (float) currentBitmap.getHeight() / (float) viewHeight);
        }
    }

    /**
     * Returns true in every path so the view keeps receiving the whole gesture. The velocity
     * tracker is obtained on demand and recycled on ACTION_UP. While a pinch is in progress, the
     * drag logic below is skipped.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        float dx, dy;

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        if (multiTouchEnabled && verticalFit) {
            try {
                scaleDetector.onTouchEvent(event);
                if (scaleDetector.isInProgress()) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // ignore and continue with the single-touch handling
            }
        }

        switch (event.getAction()) {
        // Stops a running fling and runs onFlingEnd so a pending swap is still queued before the
        // new drag begins.
        case MotionEvent.ACTION_DOWN:
            dragging = true;
            dragStarted = false;
            lastTouchX = x;
            lastTouchY = y;
            if (!flinger.isFinished()) {
                flinger.forceFinished(true);
                onFlingEnd();
            }
            invalidate();
            break;

        case MotionEvent.ACTION_MOVE:
            dx = (x - lastTouchX);
            dy = (y - lastTouchY);
            if (dragging && !scaling) {
                // A drag starts after more than 50 px horizontally, or more than 10 px unless
                // cropPanLocked is set. lastTouchX moves only when movement is applied, so small
                // moves add up: three 4 px moves give dx 12 and start an unlocked drag. Once
                // started, every move applies.
                if (dragStarted || Math.abs(dx) > 50.0F ||
                        (Math.abs(dx) > 10.0F && (!cropPanLocked))) {
                    lastTouchX = x;
                    // scrollX is not clamped while dragging; crossing a bound is what reveals a
                    // neighbour, and startFling settles it on release.
                    scrollX += dx;
                    dragStarted = true;
                } else {
                    // movement too small to start dragging
                    dx = 0;
                }

                // Vertical moves need more than 10 px and accumulate the same way. Without
                // verticalFit, dy is trimmed to the remaining room: with scrollY 90, maxScrollY
                // 100 and dy 30, dy becomes 10 and scrollY becomes 100.
                if (Math.abs(dy) > 10.0F) {
                    lastTouchY = y;
                    if (!verticalFit) {
                        if (scrollY + dy < minScrollY) {
                            dy = minScrollY - scrollY;
                            scrollY = minScrollY;
                        } else if (scrollY + dy > maxScrollY) {
                            dy = maxScrollY - scrollY;
                            scrollY = maxScrollY;
                        } else {
                            scrollY += dy;
                        }
                    } else {
                        // In vertical-fit mode the limits come from the matrices, not scrollY.
                        // topLimit is the image's current top, margin is the base top offset, and
                        // bottomLimit is the top plus the zoomed content height. dy is trimmed so
                        // the top never moves below margin and the bottom never rises above the
                        // view height less margin.
                        float topLimit = getMatrixValue(imageViewMatrix, Matrix.MTRANS_Y);
                        float margin = getMatrixValue(baseMatrix, Matrix.MTRANS_Y);
                        float bottomLimit = topLimit + (getHeight() - 2 * margin) * getMatrixValue(supportMatrix, Matrix.MSCALE_Y);
                        float limit = getHeight() - margin;
                        if (dy > 0 && (topLimit + dy) > margin) {
                            dy = margin - topLimit;
                        } else if (dy < 0 && (bottomLimit + dy) < limit) {
                            dy = limit - bottomLimit;
                        }
                    }
                } else {
                    dy = 0;
                }

                // Vertical panning is applied only when zoomed in or cropping; otherwise only the
                // horizontal slide moves the image.
                if (getScale() > 1 || ScaleType.CENTER_CROP == myScaleType) {
                    panBy(dx, dy);
                } else {
                    panBy(dx, 0);
                }
                invalidate();
            }
            break;

        case MotionEvent.ACTION_UP:
            lastTouchX = x;
            lastTouchY = y;
            final VelocityTracker myVelocityTracker = velocityTracker;
            // Velocity is in pixels per second (units of 1000 ms), capped at maxFlingVelocity;
            // only the X component is kept, and its sign picks the swap direction.
            myVelocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);

            flingVelocityX = (int) myVelocityTracker.getXVelocity();
            myVelocityTracker.getYVelocity();

            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }

            // Only a drag, not a pinch, leads to a settling fling; both flags are reset here for
            // the next gesture.
            if (dragging && !scaling) {
                startFling();
            }
            dragging = false;
            scaling = false;
            invalidate();
            break;
        default:
            break;

        }

        return true;
    }

    /**
     * Zooms to an absolute scale about the view center.
     */
    protected void zoomToCenter(float scale) {
        zoomAt(scale, getWidth() / 2.0F, getHeight() / 2.0F);
    }

    /**
     * Turns an absolute target into a relative step (current 2, target 1 gives 0.5), clamped above
     * at maxScale, then recenters on both axes to close any gaps.
     */
    protected void zoomAt(float scale, float centerX, float centerY) {
        if (scale > maxScale) {
            scale = maxScale;
        }
        float oldScale = getScale();
        float deltaScale = scale / oldScale;
        supportMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        centerImage(true, true);
    }

    /**
     * Applies a relative zoom about the view center and widens the horizontal and vertical scroll
     * bounds by the growth of the displayed image. Stops when the support scale has already
     * reached maxScale, so the last step may end somewhat above it.
     */
    protected void zoomInBy(float deltaScale) {
        if (getScaleType() == ScaleType.CENTER_CROP) { // don't zoom for panning
            return;
        }
        if (currentBitmap.getBitmap() == null) {
            return;
        }
        // Sizes are floored to the view size so growth into empty space inside the view adds no
        // scroll range. An image shown 800 wide in a 1000-wide view and zoomed by 1.5 becomes
        // 1200, which counts as 200 of growth.
        float previousWidth = currentBitmap.getWidth() * getMatrixScale(baseMatrix) * getMatrixScale(supportMatrix);
        float previousHeight = currentBitmap.getHeight() * getMatrixScale(baseMatrix) * getMatrixScale(supportMatrix);
        if (previousWidth < this.getWidth()) {
            previousWidth = this.getWidth();
        }
        if (previousHeight < this.getHeight()) {
            previousHeight = this.getHeight();
        }
        if (this.getScale() >= maxScale) {
            return;
        }
        float centerX = this.getWidth() / 2.0F;
        float centerY = this.getHeight() / 2.0F;
        supportMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());

        float scaleDeltaWidth = currentBitmap.getWidth() * getMatrixScale(baseMatrix) * getMatrixScale(supportMatrix) - previousWidth;
        float scaleDeltaHeight = currentBitmap.getHeight() * getMatrixScale(baseMatrix) * getMatrixScale(supportMatrix) - previousHeight;

        if (scaleDeltaWidth > 0) {
            // Splits the growth by where the view center lies on the image. At rest with a width
            // of 1000, maxScrollX 0, scrollX 0 and a previous width of 1000, the ratio is 0.5, so
            // 200 of growth raises maxScrollX by 100 and lowers minScrollX by 100. getWidth() / 2
            // is integer division.
            float xPosRatio = (this.getWidth() / 2 + (maxScrollX - scrollX)) / previousWidth;
            maxScrollX = maxScrollX + (scaleDeltaWidth * xPosRatio);
            minScrollX = minScrollX - (scaleDeltaWidth * (1 - xPosRatio));
        }
        if (scaleDeltaHeight > 0) {
            float yPosRatio = (this.getHeight() / 2 + (maxScrollY - scrollY)) / previousHeight;
            maxScrollY = maxScrollY + (scaleDeltaHeight * yPosRatio);
            minScrollY = minScrollY - (scaleDeltaHeight * (1 - yPosRatio));
        }
    }

    /**
     * deltaScale above 1 shrinks by its inverse. When the result would drop below zoom 1, the
     * support matrix is replaced by a plain unit scale, which also drops any pan.
     */
    protected void zoomOutBy(float deltaScale) {
        if (getScaleType() == ScaleType.CENTER_CROP) { // don't zoom for panning
            return;
        }
        if (currentBitmap.getBitmap() == null) {
            return;
        }
        float previousWidth = currentBitmap.getWidth() * getMatrixScale(baseMatrix) * getMatrixScale(supportMatrix);
        float previousHeight = currentBitmap.getHeight() * getMatrixScale(baseMatrix) * getMatrixScale(supportMatrix);
        if (previousWidth < this.getWidth()) {
            previousWidth = this.getWidth();
        }
        if (previousHeight < this.getHeight()) {
            previousHeight = this.getHeight();
        }
        float centerX = this.getWidth() / 2.0F;
        float centerY = this.getHeight() / 2.0F;

        Matrix temp = new Matrix(supportMatrix);
        temp.postScale(1 / deltaScale, 1 / deltaScale, centerX, centerY);
        if (getMatrixScale(temp) < 1.0F) {
            supportMatrix.setScale(1.0F, 1.0F, centerX, centerY);
        } else {
            supportMatrix.postScale(1 / deltaScale, 1 / deltaScale, centerX, centerY);
        }
        setImageMatrix(getImageViewMatrix());

        float scaleDeltaWidth = previousWidth - currentBitmap.getWidth() * getMatrixScale(baseMatrix) * getMatrixScale(supportMatrix);
        float scaleDeltaHeight = previousHeight - currentBitmap.getHeight() * getMatrixScale(baseMatrix) * getMatrixScale(supportMatrix);
        // Nothing changes in size, so the bounds stay as they are.
        if (scaleDeltaWidth <= 0 && scaleDeltaHeight <= 0) {
            return;
        }

        // Shrinks the bounds with the same center-based split used for zooming in. An axis whose
        // bounds cross zero is reset to 0 and recentered. Otherwise a settling fling pulls scrollX
        // and scrollY back inside the smaller bounds, unless a pinch is still running.
        float xPosRatio = (this.getWidth() / 2 + (maxScrollX - scrollX)) / previousWidth;
        maxScrollX = maxScrollX - (scaleDeltaWidth * xPosRatio);
        minScrollX = minScrollX + (scaleDeltaWidth * (1 - xPosRatio));
        float yPosRatio = (this.getHeight() / 2 + (maxScrollY - scrollY)) / previousHeight;
        maxScrollY = maxScrollY - (scaleDeltaHeight * yPosRatio);
        minScrollY = minScrollY + (scaleDeltaHeight * (1 - yPosRatio));

        boolean dx = false, dy = false;
        if (maxScrollX < 0 || minScrollX > 0 || maxScrollY < 0 || minScrollY > 0) {
            if (maxScrollX < 0 || minScrollX > 0) {
                scrollX = 0;
                maxScrollX = 0;
                minScrollX = 0;
                dx = true;
            }
            if (maxScrollY < 0 || minScrollY > 0) {
                scrollY = 0;
                maxScrollY = 0;
                minScrollY = 0;
                dy = true;
            }
            centerImage(dx, dy);
        } else {
            if (!scaling) {
                startFling();
            }
        }
    }

    /**
     * Computes into the given matrix the transformation that fits the image
     * into the view (center crop or fit with at most 2x magnification)
     *
     * @param rotatedImage
     * @param matrix
     */
    private void setCurrentBitmap(RotatedBitmap rotatedImage, Matrix matrix) {
        // Leaves the matrix untouched when there is no bitmap. Fit mode: a 400x300 image in a
        // 1000x1000 view has ratios 2.5 and 3.33, capped at 2, giving 800x600 offset by (100,
        // 200). Crop mode: a 4000x3000 image scales by 1/3 to about 1333 wide, and deltaX -166.7
        // rounds to -166. A 1000x2000 image is taller than 4:3, so deltaY is -1000 * 0.2 = -200,
        // which shows rows 200 to 1200.
        if ((rotatedImage == null) || (rotatedImage.getBitmap() == null)) {
            return;
        }
        float viewW = getWidth();
        float viewH = getHeight();
        float imageW = rotatedImage.getWidth();
        float imageH = rotatedImage.getHeight();
        float deltaY = 0;
        float deltaX = 0;
        matrix.reset();
        if (ScaleType.CENTER_CROP == myScaleType) {
            // determine which side should be matched the BG view
            if (imageW * viewH > viewW * imageH) {
                // scale based on the height & crop horizontally
                matrix.postConcat(rotatedImage.getRotateMatrix()); // rotation
                float ratio = viewH / imageH;
                deltaX = (viewW - imageW * ratio) * (0.5f);
                matrix.postScale(ratio, ratio);
            } else {
                // scale based on the width & crop vertically
                matrix.postConcat(rotatedImage.getRotateMatrix()); // rotation
                float ratio = viewW / imageW;
                float ratioHeight = imageH / imageW;
                if (ratioHeight < 1.3333334F) {// below 4:3 ratio, center vertically
                    deltaY = (viewH - imageH * ratio) * (0.5f);
                } else {// too high, align near the top
                    deltaY = (viewH - imageH * ratio) * (0.2f);
                }
                matrix.postScale(ratio, ratio);
            }
            // Adding 0.5 and truncating puts the offset on whole pixels: -166.7 becomes (int)
            // -166.2, which is -166.
            deltaX = (int) (deltaX + 0.5f);
            deltaY = (int) (deltaY + 0.5f);
            matrix.postTranslate(deltaX, deltaY);
        } else {
            float ratioWidth = viewW / imageW;
            float ratioHeight = viewH / imageH;
            float ratio = Math.min(Math.min(ratioWidth, 2.0F), Math.min(ratioHeight, 2.0F));
            matrix.postConcat(rotatedImage.getRotateMatrix());
            matrix.postScale(ratio, ratio);
            matrix.postTranslate((viewW - imageW * ratio) / 2F, (viewH - imageH * ratio) / 2F);
        }
    }

    /**
     * Goes through the rotation-aware path with rotation 0 so the current-bitmap bookkeeping and
     * recycling still apply; the base matrix is not recomputed here.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmapWithRotation(bitmap, 0);
    }

    /**
     * Shows the bitmap, stores it with its rotation as the current bitmap and
     * hands the replaced bitmap to the recycler unless it is kept as the previous or next bitmap
     */
    private void setImageBitmapWithRotation(Bitmap bitmap, int rotation) {
        // Passing the same bitmap again, or one still held as a neighbour, skips the recycler.
        super.setImageBitmap(bitmap);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setDither(true);
        }
        Bitmap oldBitmap = currentBitmap.getBitmap();
        currentBitmap.setBitmap(bitmap);
        currentBitmap.setRotation(rotation);
        if (oldBitmap != null && oldBitmap != bitmap && oldBitmap != previousBitmap && oldBitmap != nextBitmap) {
            BitmapRecycler rec = recycler;
            if (rec != null) {
                rec.recycle(oldBitmap);
            }
        }
    }

    /**
     * Sets a bitmap without rotation
     *
     * @param bitmap
     * @param resetSupportMatrix
     *            whether the support matrix is reset
     */
    public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupportMatrix) {
        // A null bitmap is ignored by the delegate, so the current image stays in place.
        setImageRotateBitmapResetBase(new RotatedBitmap(bitmap), resetSupportMatrix);
    }

    /**
     * Sets a rotated bitmap and recomputes the base matrix and scroll bounds
     *
     * @param rotatedImage
     * @param resetSupportMatrix
     *            whether the support matrix is reset
     */
    public void setImageRotateBitmapResetBase(final RotatedBitmap rotatedImage, final boolean resetSupportMatrix) {
        // Before layout the call is deferred to onLayout, and a later call replaces an earlier
        // one. Otherwise it computes the base matrix, installs the bitmap and, in CENTER_CROP,
        // sets the scroll bounds from the crop overflow; other modes leave the bounds as they are.
        // It finally applies or drops user zoom and recomputes maxScale.
        if (rotatedImage == null || rotatedImage.getBitmap() == null) {
            return;
        }

        if (getWidth() <= 0) { // we can't layout if we don't know the width
            pendingImageSet = new Runnable() {
                @SuppressWarnings("synthetic-access")
                public void run() {
                    setImageRotateBitmapResetBase(rotatedImage, resetSupportMatrix);
                }
            };
        } else {
            if (rotatedImage.getBitmap() != null) {
                // Cleared for each image; only a crop of an image taller than 4:3 sets it again.
                cropPanLocked = false;
                setCurrentBitmap(rotatedImage, baseMatrix);
                setImageBitmapWithRotation(rotatedImage.getBitmap(), rotatedImage.getRotation());
                if (ScaleType.CENTER_CROP == myScaleType) {
                    float deltaY = 0, deltaX = 0;
                    float viewW = getWidth();
                    float viewH = getHeight();
                    float imageW = rotatedImage.getWidth();
                    float imageH = rotatedImage.getHeight();
                    if (imageW * viewH > viewW * imageH) {
                        // scale based on the height
                        float ratio = viewH / imageH;
                        deltaX = (viewW - imageW * ratio) * (0.5f);
                        // This branch crops horizontally, so (int) 0.5 gives 0 and vertical
                        // scrolling is locked at 0.
                        deltaY = 0.5f;
                        int offset = (int) deltaY;
                        minScrollY = offset;
                        maxScrollY = -offset;
                    } else {
                        // scale based on the width
                        float ratio = viewW / imageW;
                        float ratioHeight = imageH / imageW;
                        if (ratioHeight < 1.3333334F) {// below 4:3 ratio, center vertically
                            deltaY = (viewH - imageH * ratio) * (0.5f);
                            int offset = (int) (deltaY + 0.5f);
                            minScrollY = offset;
                            maxScrollY = -offset;
                        } else {// too high, align near the top
                            deltaY = (viewH - imageH * ratio) * (0.2f);
                            // For the 1000x2000 image in a 1000x1000 view, deltaY is -200, so
                            // minScrollY = (int) -799.5 = -799 and maxScrollY = 199. The drag
                            // covers almost all of the 1000 px overflow, with most of it downward
                            // from the top-biased start.
                            minScrollY = (int) (4f * deltaY + 0.5f);
                            maxScrollY = -(int) (deltaY + 0.5f);
                            cropPanLocked = true;
                        }
                    }
                    // For the 4000x3000 crop example, offset -166 gives minScrollX -166 and
                    // maxScrollX 166, so the cropped edges can be dragged into view before a
                    // neighbour appears.
                    int offset = (int) (deltaX + 0.5f);

                    minScrollX = offset;
                    maxScrollX = -offset;
                }
            } else {
                baseMatrix.reset();
                setImageBitmap(null);
            }
            // false keeps the user's zoom and pan over the new base placement.
            if (resetSupportMatrix) {
                supportMatrix.reset();
            }
            setImageMatrix(getImageViewMatrix());
            maxScale = computeMaxScale();
        }
    }

    protected void panBy(float dx, float dy) {
        translateSupportMatrix(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /** Translates the support matrix */
    protected void translateSupportMatrix(float dx, float dy) {
        // Offsets are in view pixels because support is post-concatenated after base.
        supportMatrix.postTranslate(dx, dy);
    }

    /** Centers the image in the view along the requested axes */
    protected void centerImage(boolean fitWidth, boolean fitHeight) {
        // Maps the raw bitmap bounds through the composed matrix. A side smaller than the view is
        // centered; a larger side is shifted only to close a gap. With a width of 1200 in a 1000
        // view and left at 50, deltaX is -50.
        if (currentBitmap.getBitmap() == null) {
            return;
        }

        Matrix m = getImageViewMatrix();

        RectF rect = new RectF(0, 0, currentBitmap.getBitmap().getWidth(), currentBitmap.getBitmap().getHeight());

        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();

        float deltaX = 0, deltaY = 0;

        if (fitHeight) {
            int viewHeight = getHeight();
            if (height < viewHeight) {
                deltaY = (viewHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
                deltaY = getHeight() - rect.bottom;
            }
        }

        if (fitWidth) {
            int viewWidth = getWidth();
            if (width < viewWidth) {
                deltaX = (viewWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }

        translateSupportMatrix(deltaX, deltaY);

        setImageMatrix(getImageViewMatrix());
    }

    public ScaleType getMyScaleType() {
        return myScaleType;
    }

    /**
     * Null throws NullPointerException and an unchanged mode does nothing. Otherwise a layout is
     * requested so onLayout refits the current image, and the neighbour setters recompute their
     * matrices under the new mode.
     */
    public void setMyScaleType(ScaleType scaleType) {
        if (scaleType != null) {
            if (myScaleType != scaleType) {
                this.myScaleType = scaleType;
                setWillNotCacheDrawing(myScaleType == ScaleType.CENTER);

                requestLayout();
                invalidate();
                setPrevImageBitmap(previousBitmap);
                setNextImageBitmap(nextBitmap);
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * null clears the neighbour; a bitmap gets its matrix now or after the first layout.
     */
    public void setPrevImageBitmap(Bitmap bitmap) {
        previousBitmap = bitmap;

        layoutPrevImage();
    }

    /**
     * Same contract as setPrevImageBitmap for the right-hand neighbour.
     */
    public void setNextImageBitmap(Bitmap bitmap) {
        nextBitmap = bitmap;

        layoutNextImage();
    }

    public void setOnBitmapMoveListener(OnBitmapMoveListener l) {
        moveListener = l;
    }

    /**
     * Set the BitmapRecycler used to dispose if a Bitmap is not longer needed *
     *
     * @param rec
     */
    public void setRecycler(BitmapRecycler rec) {
        // Without a recycler, replaced bitmaps are simply dropped.
        recycler = rec;
    }

    /**
     * Interpolates linearly over duration milliseconds on the handler's thread. Each tick computes
     * the target scale and applies it as a relative zoomInBy step. Going from 1 to 3 over 200 ms
     * gives a step of 0.01 per ms, so the 50 ms target is 1.5. Ticks repost until the elapsed time
     * reaches duration.
     */
    public void animateZoomIn(final float newScale, final float duration) {
        final float step = (newScale - getScale()) / duration;
        final float startScale = getScale();
        final long start = System.currentTimeMillis();

        handler.post(new Runnable() {
            @SuppressWarnings("synthetic-access")
            public void run() {
                long now = System.currentTimeMillis();
                float currentMs = Math.min(duration, now - start);
                float nextScale = startScale + (step * currentMs);
                zoomInBy(nextScale / getScale());
                if (currentMs < duration) {
                    handler.post(this);
                }
            }

        });
    }

    /**
     * zoomOutBy divides by its argument, so the factor is current over target: from 3 to 1.5 it
     * passes 2.
     */
    public void animateZoomOut(final float newScale, final float duration) {
        final float step = (newScale - getScale()) / duration;
        final float startScale = getScale();
        final long start = System.currentTimeMillis();

        handler.post(new Runnable() {
            @SuppressWarnings("synthetic-access")
            public void run() {
                long now = System.currentTimeMillis();
                float currentMs = Math.min(duration, now - start);
                float nextScale = startScale + (step * currentMs);
                zoomOutBy(getScale() / nextScale);
                if (currentMs < duration) {
                    handler.post(this);
                }
            }

        });
    }

    /**
     * Routes events to the pinch detector and switches vertical dragging to matrix-based limits.
     */
    public void setVerticalFitEnabled() {
        verticalFit = true;
    }

    /**
     * Starts with a null bitmap so the null checks throughout work before any image is set.
     */
    protected RotatedBitmap currentBitmap = new RotatedBitmap(null);
    /**
     * Fit or crop placement from setCurrentBitmap; recomputed on each layout.
     */
    protected Matrix baseMatrix = new Matrix();
    /**
     * User zoom and pan; getScale reads its scale.
     */
    protected Matrix supportMatrix = new Matrix();
    private final Matrix imageViewMatrix = new Matrix();

    /**
     * Neighbours drawn beside the current image during a slide; the swap runnable shifts them
     * between slots.
     */
    private Bitmap previousBitmap, nextBitmap;
    protected Matrix previousMatrix = new Matrix();
    protected Matrix nextMatrix = new Matrix();
    protected Handler handler = new Handler();

    /**
     * Zoom ceiling from computeMaxScale, refreshed whenever an image is set with its base reset.
     */
    float maxScale;

    // Gesture for Scroll/Pan
    private float lastTouchX;
    /**
     * Last touch positions that were applied; they advance only when a move passes its threshold.
     */
    private float lastTouchY;
    // Scroll positions

    private float scrollX, scrollY;
    /**
     * scrollX and scrollY accumulate drag offsets from the rest position. Beyond maxScrollX the
     * previous image shows, and below minScrollX the next one shows.
     */
    private float minScrollX, maxScrollX;
    private float minScrollY, maxScrollY;
    private FlingScroller flinger;

    // Whether a drag gesture is in progress
    private boolean dragging;

    private OnBitmapMoveListener moveListener;

    /**
     * Stays -1 until the first onLayout.
     */
    int viewWidth = -1;
    int viewHeight = -1;
    private final float[] matrixValues = new float[9];

    /**
     * 0 means snap back only, 1 means swap to previous and 2 means swap to next; it is set by
     * startFling and read by onFlingEnd.
     */
    private int swapDirection;
    private VelocityTracker velocityTracker;
    private int maxFlingVelocity;
    private int flingVelocityX;

    private Paint paint = new Paint();
    /**
     * Swap queued by onFlingEnd, run and cleared at the end of onDraw.
     */
    private Runnable pendingDrawAction = null;
    private Runnable pendingPrevLayout = null;
    private Runnable pendingNextLayout = null;

    /**
     * Placement mode used by this class; ImageView's own scale type stays MATRIX.
     */
    private ScaleType myScaleType = ScaleType.MATRIX;

    // ---------------------------------------------------------------------
    // scale gesture detection
    private ScaleGestureDetector scaleDetector;

    private boolean multiTouchEnabled;
    private boolean scaling;
    /**
     * When set, horizontal drags need more than 50 px to start.
     */
    private boolean cropPanLocked = false;

    private float focusX;
    private float focusY;

    /**
     * Once true, every horizontal move applies until the next ACTION_DOWN.
     */
    private boolean dragStarted = false;

    private boolean verticalFit = false;

    /**
     * Set on configuration change so onLayout recomputes the neighbour matrices once.
     */
    private boolean reloadOnLayout = false;

    private BitmapRecycler recycler;

    /**
     * Deferred image set replayed first in onLayout.
     */
    private Runnable pendingImageSet = null;

}
