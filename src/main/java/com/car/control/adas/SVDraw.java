/*
 * Draws a transparent overlay above the video, showing either lane stripes with boxes around
 * detected cars or two draggable calibration lines with an OK button. Frames arrive as Handler
 * messages from AdasManager, and each detector coordinate is mapped to screen pixels as (value +
 * offset) * scale, with scale taken from the surface size. The static sShowResults flag picks the
 * mode: a tap on the button switches it, and drags move the lines within fixed limits. When a
 * touch ends, the line position is mapped back to detector units and sent to the device.
 */
package com.car.control.adas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.carassist.carcloud.R;

import d.a.model.AdasConfig;
import d.a.model.BoundingBox;
import d.a.model.FcwResults;
import d.a.model.LaneDepartureWarning;

public class SVDraw extends SurfaceView implements SurfaceHolder.Callback{

    /**
     * getHandler waits on this lock while handler is null.
     */
    private final Object handlerLock = new Object();

    /* 第一个手指的x坐标 */
    private float startX;

    /* 第一个手指的y坐标 */
    private float startY;

    /**
     * When true, setAdasCalibration ignores every call, so calibration drawing can't be switched
     * on or off.
     */
    boolean noCalibrationDrawing = false;

    /**
     * Set from a touch down until one second after the touch up (message 3); while set, incoming
     * config frames don't move the lines under the user's finger.
     */
    boolean touchActive = false;

    //屏幕窗口的宽度
    private int screenWidth = 0;
    //屏幕窗口的高度
    private int screenHeight = 0;

    /**
     * Shows the calibration lines and button, and makes onTouchEvent consume every event.
     */
    private boolean drawCalibration = false;

    private Paint linePaint;
    private Paint textPaint;
    private SurfaceHolder holder;
    /**
     * Screen pixels per detector unit; the design space is 800 by 450, so a 1600x900 surface gives
     * 2 for both.
     */
    private float scaleX;
    private float scaleY;

    private Rect textRect;
    private Paint fillPaint;
    /**
     * OK button bounds, derived from the surface size: on 1600x900 it spans x 710 to 890 and y 10
     * to 90.
     */
    private int btnLeft;
    private int btnTop;
    private int btnRight;
    private int btnBottom;

    /**
     * Added to detector coordinates before scaling; a right lane clamped at 640 lands at 720 of
     * the 800-wide design space, leaving 80 on each side.
     */
    private int offsetX = 80;
    private int offsetY = 45;


    /**
     * Clamp range for the calibration lines; on 1600x900 x stays within 533 to 1067 and y within
     * 338 to 600.
     */
    private float leftLimitX;
    private float topLimitY;
    private float rightLimitX;
    private float bottomLimitY;

    /**
     * Calibration line positions in screen pixels: configX places the vertical line, configY the
     * horizontal one.
     */
    private volatile float configX;
    private volatile float configY;

    //拖动标定线的触摸区域
    private volatile Rect verticalDragRect;
    /**
     * Each is a 60-pixel band centred on its line, rebuilt at every calibration redraw.
     */
    private volatile Rect horizontalDragRect;

    private MotionEvent lastMotionEvent;

    //正在拖动的标定线
    private boolean dragVertical = false;
    /**
     * dragVertical is set by a touch on the horizontal line and moves it up and down;
     * dragHorizontal is set by a touch on the vertical line and moves it sideways.
     */
    private boolean dragHorizontal = false;

    /**
     * Shared by all instances and read by AdasManager: true shows detection results (message 1),
     * false keeps the calibration lines editable (message 2).
     */
    public static volatile boolean sShowResults = true;

    /**
     * Built with the looper of the thread that constructs the view, so every draw requested by
     * AdasManager runs on that thread rather than on the sender's.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    AdasData data = (AdasData) msg.obj;
                    drawResults(data);
                    break;
                case 2:
                    AdasData config = (AdasData) msg.obj;
                    setCheckpoint(config);
                    break;
                // Sent one second after a touch up, letting config frames move the lines again.
                case 3: {
                    touchActive = false;
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * The size comes from the window's visible frame until surfaceChanged reports the surface's
     * own size.
     */
    public SVDraw(Context context, AttributeSet attrs){
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
        setZOrderOnTop(true);
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);

        screenWidth = rect.width();
        screenHeight = rect.height();
    }

    /**
     * With data and no touch in progress, maps the frame's config to screen pixels and rewrites it
     * in place; on 1600x900, x 320 becomes (320 + 80) * 2 = 800. With null data it only redraws
     * the current positions, as a drag does. The canvas is posted even when calibration isn't
     * shown.
     */
    private void setCheckpoint(AdasData data) {
        if (!touchActive && data != null) {
            AdasConfig config = data.getConfig();
            if (config == null) {
                return;
            }
            config.setY((config.getY() + offsetY) * scaleY);
            config.setX((config.getX() + offsetX) * scaleX);
            configX =  config.getX();
            configY =  config.getY();
        }
        android.util.Log.d("DVR.ADAS.SVDraw", "setCheckpoint draw config.getX() = " + configX + " config.getY() = " +configY);
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            if (drawCalibration) {
                synchronized (holder) {
                    linePaint.setStrokeWidth(2);
                    canvas.drawColor(Color.TRANSPARENT , PorterDuff.Mode.CLEAR);
                    canvas.drawRect(btnLeft, btnTop, btnRight, btnBottom, fillPaint);
                    textRect.set(btnLeft, btnTop, btnRight, btnBottom);
                    Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                    float topDistance = fontMetrics.top;
                    float bottomDistance = fontMetrics.bottom;
                    // Centres the text vertically on the button: top is negative and bottom
                    // positive, so subtracting their mean puts the glyphs' middle at centerY.
                    int baseLine = (int) (textRect.centerY() - topDistance / 2 - bottomDistance / 2);
                    textPaint.setColor(Color.WHITE);
                    linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
                    // Exact float comparison works because onTouchEvent assigns the limit values
                    // themselves when clamping, so a line held at a limit turns red.
                    if (configX == leftLimitX || configX == rightLimitX) {
                        linePaint.setColor(Color.argb(255, 252, 25, 25));
                    } else {
                        linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
                    }
                    canvas.drawLine(configX, 0, configX, screenHeight, linePaint);
                    // The band reaches 30 pixels either side, so a touch down at x 780 grabs a
                    // vertical line at 800.
                    verticalDragRect.set((int) configX - 30, 0, (int) configX + 30, screenHeight);

                    if (configY == topLimitY || configY == bottomLimitY) {
                        linePaint.setColor(Color.argb(255, 252, 25, 25));
                    } else {
                        linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
                    }
                    canvas.drawLine(0, configY, screenWidth, configY, linePaint);
                    horizontalDragRect.set(0, (int) configY - 30, screenWidth, (int) configY + 30);


                    canvas.drawText(getResources().getString(R.string.ok),textRect.centerX(), baseLine, textPaint);
                }
            }
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * While handler is null this blocks on handlerLock until notified; AdasManager checks
     * getHandlerNoWait before calling it.
     */
    @Override
    public Handler getHandler() {
        synchronized (handlerLock) {
            if (handler == null) {
                try {
                    handlerLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return handler;
        }
    }

    public Handler getHandlerNoWait() {
        synchronized (handlerLock) {
            return handler;
        }
    }

    public MotionEvent getLastMotionEvent() {
        return lastMotionEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        android.util.Log.d("DVR.ADAS.SVDraw", "onTouchEvent: x = " + event.getX() + ", y = " + event.getY());
        lastMotionEvent = event;
        // getAction is not masked, so secondary-pointer down and up events carry a pointer index
        // and fall through to default.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (handler != null) {
                    // A new touch cancels the pending end-of-touch timeout.
                    handler.removeMessages(3);
                }
                touchActive = true;
                // 判断是否点击了确认按钮
                float fingerX = event.getX();
                float fingerY = event.getY();
                android.util.Log.d("DVR.ADAS.SVDraw", "x = " + fingerX + " y = " + fingerY + " mBtnLeft = " + btnLeft + " mBtnRight = " + btnRight);
                // The bounds are strict, so a touch exactly on the button's edge is treated as a
                // drag attempt.
                if (drawCalibration && fingerX > btnLeft && fingerX < btnRight
                        &&
                        (fingerY > btnTop && fingerY < btnBottom)
                        ) {
                    // The button toggles: while editing, it leaves calibration, hides the lines
                    // and tells the device calibration is off; otherwise it enters editing mode.
                    if (!sShowResults) {
                        sShowResults = true;
                        drawCalibration = false;
                        AdasManager.getInstance(getContext()).sendCalibration(drawCalibration);
                    } else {
                        sShowResults = false;
                    }
                } else {
                    startX = event.getX();
                    startY = event.getY();
                    // The horizontal line is tested first, so where the two bands cross, that line
                    // is grabbed.
                    if (horizontalDragRect.contains((int)startX, (int)startY)) {
                        dragVertical = true;
                    } else if (verticalDragRect.contains((int)startX, (int)startY)) {
                        dragHorizontal = true;
                    }
                }
                android.util.Log.d("DVR.ADAS.SVDraw", "Down isLand = " + dragVertical + " isPort = " + dragHorizontal + " mStartX = " + startX + " mStartY = " + startY + " mDrawAdasCalibration = " + drawCalibration);
                break;
            }
            case MotionEvent.ACTION_MOVE:{
                // Lines move only while editing, but the redraw below runs on every move. On
                // 1600x900, dragging the horizontal line to y 700 pins it at 600 and draws it red.
                if (!sShowResults) {
                    if (dragVertical) {
                        if (event.getY() >= bottomLimitY) {
                            configY = bottomLimitY;
                        } else if (event.getY() <= topLimitY) {
                            configY = topLimitY;
                        } else {
                            configY = event.getY();
                        }
                    } else if (dragHorizontal) {
                        if (event.getX() >= rightLimitX) {
                            configX = rightLimitX;
                        } else if (event.getX() <= leftLimitX) {
                            configX = leftLimitX;
                        } else {
                            configX = event.getX();
                        }
                    }
                }
                android.util.Log.d("DVR.ADAS.SVDraw", "Move sConfigX = " + configX + " sConfigY = " + configY);
                // Null data makes setCheckpoint skip the frame mapping and redraw the current
                // lines.
                setCheckpoint(null);
                break;
            }
            case MotionEvent.ACTION_UP:{

                if (handler != null) {
                    handler.removeMessages(3);
                    // Keeps touchActive set for one more second, so frames arriving just after
                    // release don't move the lines.
                    handler.sendEmptyMessageDelayed(3,1000);
                }
                dragHorizontal = false;
                dragVertical = false;
                // Maps back to detector units: 800 / 2 - 80 = 320 on 1600x900. This runs on every
                // touch up, including button taps and touches that grabbed no line.
                AdasManager.getInstance(getContext()).sendConfig(configX / scaleX - offsetX, configY / scaleY - offsetY);
                break;
            }
            default:
                break;
        }
        // Returning true claims the whole gesture while calibration is shown; otherwise the
        // default SurfaceView handling decides.
        if (drawCalibration) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Turning calibration off also forces sShowResults back to true, so AdasManager resumes
     * sending result frames; turning it on leaves the mode switch to drawResults and the button.
     */
    public void setAdasCalibration(boolean draw) {
        if (noCalibrationDrawing) {
            return;
        }

        drawCalibration = draw;
        if (!draw) {
            sShowResults = true;
        }
    }

    public void setNoCalibrationDrawing(boolean noCali) {
        noCalibrationDrawing = noCali;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // 获取SurfaceHolder实例
        this.holder = getHolder();
        // 添加Surface回调接口
        this.holder.addCallback(this);
        // 设置透明格式
        this.holder.setFormat(PixelFormat.TRANSPARENT);

        setZOrderOnTop(true);

        // Provisional values based on the constructor's window size; surfaceChanged, which the
        // platform calls after surfaceCreated, replaces the scales, the button and the limits
        // using the surface's own size.
        scaleX = 1.2f;
        scaleY = (float) screenHeight / 450f;

        // The paints and drag bands are created only here, so drawing and touch handling rely on
        // the surface having been created first.
        linePaint = new Paint();

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(60);
        textPaint.setStrokeWidth(3);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textRect = new Rect();

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.bg_press_grid));

        horizontalDragRect = new Rect();
        verticalDragRect = new Rect();

        btnLeft = screenWidth / 2 - screenHeight / 10;
        btnTop = 10;
        btnRight = screenWidth / 2 + screenHeight / 10;
        btnBottom = screenHeight / 10;
        leftLimitX = screenWidth / 3;
        topLimitY = screenHeight / 2 - screenHeight / 8;
        rightLimitX = screenWidth - screenWidth / 3;
        bottomLimitY = screenHeight / 2 + screenHeight / 6;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        screenWidth = width;
        screenHeight = height;

        // On a 1280x720 surface both scales are 1.6.
        scaleX = (float) width / 800f;
        scaleY = (float) height / 450f;

        btnLeft = width / 2 - height / 10;
        btnTop = 10;
        btnRight = width / 2 + height / 10;
        btnBottom = height / 10;

        // Integer division runs before the float widening, so a width of 1000 gives a left limit
        // of 333, not 333.33.
        leftLimitX = width / 3;
        topLimitY = height / 2 - height / 8;
        rightLimitX = width - width / 3;
        bottomLimitY = height / 2 + height / 6;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Drops queued draw frames for the gone surface; message 3 stays so that touchActive is
        // still cleared.
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
        }
    }

    /**
     * Needs the LDW results, FCW results and config all present, or nothing is drawn. Dashed
     * stripes fill the lane between the two lines, then each car gets an outline, an optional
     * distance label and a thickened bottom edge. The config and the car boxes inside data are
     * rewritten into screen pixels.
     */
    public void drawResults(AdasData data) {
        if (data == null) {
            return;
        }
        LaneDepartureWarning ldw_results = data.getLdwResults();
        FcwResults fcw_results = data.getFcwResults();
        AdasConfig config = data.getConfig();
        android.util.Log.d("DVR.ADAS.SVDraw","ldwResults = " + ldw_results  + " fcwResults = " +fcw_results +" config = " + config);
        if(ldw_results ==null || fcw_results == null || config ==null){return;}
        Canvas canvas = holder.lockCanvas();
        Point[] left_lane = null;
        Point[] right_lane = null;
        if (null != canvas) {
            synchronized (holder) {
                //清空画布
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                // 设置画笔相关属性
                linePaint.setAntiAlias(true);
                linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
                // 画笔为空心，只画线
                linePaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(3);
                linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
                Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                float topDistance = fontMetrics.top;
                float bottomDistance = fontMetrics.bottom;
                int baseLine = (int) (textRect.centerY() - topDistance / 2 - bottomDistance / 2);
                textPaint.setColor(Color.WHITE);

                // With calibration shown, this frame switches to editing mode, so AdasManager
                // routes later frames to setCheckpoint, and seeds the line positions from the
                // config.
                if (drawCalibration) {
                    sShowResults =false;
                    config.setY((config.getY() + offsetY) * scaleY);
                    config.setX((config.getX() + offsetX) * scaleX);
                    configX =  config.getX();
                    configY =  config.getY();
                    android.util.Log.d("DVR.ADAS.SVDraw", "start canvas draw config.getX() = " + configX + " config.getY() = " +configY);
                }
                linePaint.setStrokeWidth(3);
                // Stripes appear only when either line reports getCr() of 1, and turn red when the
                // LDW state is positive.
                if (ldw_results.getLeftLine().getCr() == 1 || ldw_results.getRightLine().getCr() == 1) {
                    linePaint.setColor(Color.YELLOW);

                    // Stripes run from the smaller of the two far y values to the larger of the
                    // two near y values, in detector units.
                    left_lane = ldw_results.getLeftLine().getPoints();
                    right_lane = ldw_results.getRightLine().getPoints();

                    // 直线的起点和终点y坐标
                    int left_lane_y_start = left_lane[0].y < (right_lane[0].y) ? left_lane[0].y : right_lane[0].y;
                    int left_lane_y_end = left_lane[1].y > (right_lane[1].y) ? left_lane[1].y : right_lane[1].y;


                    // Reads the first car's box bottom in detector units, before the car loop
                    // below rescales the boxes. It moves the start only when strictly between the
                    // start and 20 above the end: start 100, end 300 and bottom 200 give 200,
                    // while bottom 290 leaves 100.
                    if(fcw_results.getCount()>0&&fcw_results.getState()>0){
                        // 车道线起始位置不能在车距线之后
                        int tmpYstart = fcw_results.getCarInfos()[0].getBox().getY()+fcw_results.getCarInfos()[0].getBox().getHeight();
                        if ( tmpYstart > left_lane_y_start &&  tmpYstart  < (left_lane_y_end -20)) {
                                left_lane_y_start = tmpYstart;
                        }
                    }


                    if (ldw_results.getState() > 0) {
                        linePaint.setColor(Color.RED);
                    }
                    android.util.Log.d("DVR.ADAS.SVDraw", "--y_start=" + left_lane_y_start + ", " + "y_end=" + left_lane_y_end );

                    // 说明；left_lane[0]为最远，left_lane[1]为最近
                    // 画线
                    for (int y = left_lane_y_start; y < left_lane_y_end; y++) {

                        // Draws 3 rows out of every 10 (y ending in 0, 1 or 2), giving a dashed
                        // fill; a negative y has a negative remainder and is always drawn.
                        if (y % (10) <= 2) {  //画虚线： y值的个位在[0,2]之间的进行画线。

                            // Linear interpolation along each lane line with integer division: a
                            // left line from (300, 100) to (100, 300) gives x = 300 - 100 * 200 /
                            // 200 = 200 at y 200.
                            int leftTmp = left_lane[0].x -( (y - left_lane[0].y) * (left_lane[0].x - left_lane[1].x) / (left_lane[1].y - left_lane[0].y) );
                            int rightTmp = right_lane[0].x +( (y - right_lane[0].y) * (right_lane[1].x - right_lane[0].x) / (right_lane[1].y - right_lane[0].y) );
                            leftTmp = (int) (leftTmp + 0.5);
                            rightTmp = (int) (rightTmp + 0.5);
                            // Clamped to the detector's 0 to 640 width before mapping to the
                            // screen.
                            if (leftTmp <= 0){
                                leftTmp = 0;
                            }

                            if (rightTmp >= 640){
                                rightTmp = 640;
                            }
                            int x_start = (int) ((leftTmp + offsetX) * scaleX);
                            int x_end = (int) ((rightTmp + offsetX) * scaleX);

                            android.util.Log.d("DVR.ADAS.SVDraw", "x_start=" + x_start + ", " + "x_end=" + x_end + ", y_start=" + left_lane_y_start + ", y_end=" + left_lane_y_end);
                            canvas.drawLine(x_start, (y + offsetY) * scaleY, x_end, (y + offsetY) * scaleY, linePaint);
                        }
                    }
                }

                // fcw_results
                int carState = fcw_results.getState();
                android.util.Log.d("DVR.ADAS.SVDraw","carState = " + carState + " fcwResults.getCount() = " + fcw_results.getCount());
                // Relies on getCount not exceeding the length of the getCarInfos() array.
                for (int i = 0; i < fcw_results.getCount(); i++){

                    linePaint.setColor(getResources().getColor(R.color.bg_press_grid));
                    linePaint.setStrokeWidth(2);
                    textPaint.setColor(getResources().getColor(R.color.bg_press_grid));
                    int distance = fcw_results.getCarInfos()[i].getDistance();

                    // 把box坐标换算成画布坐标
                    BoundingBox box = fcw_results.getCarInfos()[i].getBox();
                    // Rescales the box in place, so it stays in screen pixels for the rest of this
                    // frame and in data afterwards.
                    box.setY((int) ((box.getY() + offsetY) * scaleY));
                    box.setX((int) ((box.getX() + offsetX) * scaleX));
                    box.setWidth((int) (box.getWidth() * scaleX));
                    box.setHeight((int) (box.getHeight() * scaleY));

                    // Only the first car takes its colour from the FCW state, yellow for 1 and red
                    // for 2 or 3; the others keep the grid colour.
                    if (carState == 1 &&i == 0) {
                        linePaint.setColor(Color.YELLOW);
                        textPaint.setColor(Color.YELLOW);
                    } else if (carState == 2 && i == 0) {
                        linePaint.setColor(Color.RED);
                        textPaint.setColor(Color.RED);
                    } else if (carState == 3 && i == 0) {
                        linePaint.setColor(Color.RED);
                        textPaint.setColor(Color.RED);
                    }
                    canvas.drawRect(box.getX(), box.getY(), box.getX()+ box.getWidth(), box.getY() + box.getHeight(), linePaint);

                    //画距离框
                    if (config.getShowDistance() == 1) {
                        String distanceText = distance+"m";
                        float width = textPaint.measureText(distanceText);
                        // A label wider than the box is centred over it: box x 400, width 60 and
                        // text 100 wide give a start of 400 - (50 - 30) = 380, so the label is
                        // centred at 430, like the box.
                        if (width <= box.getWidth()) {
                            textRect.set(box.getX(), box.getY()-10,
                                    box.getX()+ box.getWidth(), box.getY()-10);
                        } else {
                            int space = (int) (box.getX() - (width / 2 - box.getWidth() / 2));
                            textRect.set(space, box.getY()-10,
                                    (int)(space+width), box.getY()-10);
                        }
                        Paint.FontMetrics fontMetrics1 = textPaint.getFontMetrics();
                        float topDistance1 = fontMetrics1.top;
                        float bottomDistance1 = fontMetrics1.bottom;
                        // textRect has zero height, 10 pixels above the box, so the text is
                        // centred on that line.
                        int baseLine1 = (int) (textRect.centerY() - topDistance1 / 2 - bottomDistance1 / 2);
                        canvas.drawText(distanceText, textRect.centerX(), baseLine1, textPaint);
                    }

                    //画距离线
                    canvas.drawLine(box.getX(), box.getY() + box.getHeight() - 2, box.getX()+ box.getWidth(), box.getY() + box.getHeight() - 2, linePaint);
                    // Repeats the stroke just above and adds one a pixel higher, thickening the
                    // distance line along the box's bottom edge.
                    canvas.drawLine(box.getX(), box.getY() + box.getHeight() - 2, box.getX()+ box.getWidth(), box.getY() + box.getHeight() - 2, linePaint);
                    canvas.drawLine(box.getX(), box.getY() + box.getHeight() - 3, box.getX()+ box.getWidth(), box.getY() + box.getHeight() - 3, linePaint);
                }
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
