/*
 * Draws a month calendar as a header row of weekday names over a 6×7 grid of 42 day cells, and
 * handles taps and swipes on it. At each onDraw, computeMonthLayout rebuilds the layout from
 * currentDate. It fills dayNumbers with trailing days of the previous month, the current month and
 * leading days of the next. firstWeekOffset and monthEndIndex then decide which month each cell
 * belongs to. A touch down maps a cell to downDate. On touch up, a horizontal swipe asks the
 * listener to change month and a tap updates the single or ranged selection. Days listed in
 * availableDays get an orange ring, the selection gets filled circles and today's number turns
 * red, with all sizes and paints kept in CalendarStyle and recomputed when the view's size
 * changes.
 */
package com.car.control.cloud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.carassist.carcloud.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarView extends View implements View.OnTouchListener
{
    private static final String TAG = "CarSvc_CalendarView";

    private CalendarStyle style;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Ranges from 1 to 7 because a Sunday start is moved to index 7. Every page therefore shows at
     * least one previous-month cell.
     */
    private int firstWeekOffset;        // 第一周的偏移
    /**
     * Example: offset 3 with a 31-day month gives 34, so cells 34..41 show the next month's 1..8.
     */
    private int monthEndIndex;          // 本月结束的日期索引（占的的格子数）
    private int[] dayNumbers = new int[42];      // 当前月份的日期 ， 6行 X 7天

    private int downIndex;              // 按下事件的索引，以便在后续的比较中定位
    private Date downDate;              // 按下的日期
    private Point touchDownPoint = new Point();          // 按下的点，
    private Date monthStartDate;        // 当前页面的开始日期
    private Date monthEndDate;          // 当前页面的结束日期
    /**
     * Any instant inside the displayed month. Only its year and month matter to the layout, but
     * its time of day is carried into every date built from it.
     */
    private Date currentDate;           // 当前显示的月份
    /**
     * Captured once at construction, including the time of day. Dates built from calendar keep
     * that same time, so the exact compareTo equality in findSelectedIndices can match them.
     */
    private Date todayDate;             // 今天日期...
    private Date selectedStartDate;        // 选中的开始日期
    private Date selectedEndDate;          // 选中的结束日期
    /**
     * Shared scratch calendar. Nearly every method resets it with setTime before use, so its state
     * must not be relied on between calls.
     */
    private Calendar calendar;

    private boolean rangeSelecting = false;     // 是否开始范围选择
    private boolean selectMore = false;         // 是否要进行范围选择

    /**
     * Keys in yyyy-MM-dd form, compared against each cell's formatted date in onDraw.
     */
    private ArrayList<String> availableDays = new ArrayList<>();
    /**
     * 日期被选中时的回调.
     */
    private OnDateSelectListener listener;

    /**
     * 日期被选中及切换月份时的回调.
     */
    public interface OnDateSelectListener
    {
        /**
         * startDate is never after endDate on the range path; downDate is the date of the tap that
         * triggered the call.
         */
        void onDateSelected(Date startDate, Date endDate, Date downDate);
        void onPreviousMonth();
        void onNextMonth();
    }

    public CalendarView(Context context)
    {
        super(context);
        initView();
    }

    public CalendarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    /**
     * The radius is half the smaller cell side minus the stroke and 4dp. Example: a 154×111 px
     * cell with a 1.5 px stroke at density 3 gives (111 − 1.5 − 12) / 2 = 48.75.
     */
    private void drawDayCircle(Canvas canvas, int index, int color)
    {
        int column = weekColumn(index);
        int row = weekRow(index);
        style.circleStrokePaint.setColor(color);

        float photoCircleLeft = (column - 1) * style.cellWidth + style.strokeWidth;
        float photoCircleTop = style.headerTop + style.headerHeight + (row - 1) * style.cellHeight + style.strokeWidth;
        float photoCircleRadius;
        if (style.cellWidth < style.cellHeight)
        {
            photoCircleRadius = (style.cellWidth - style.strokeWidth - dpToPx(4.0f)) / 2.0f;
        }
        else
        {
            photoCircleRadius = (style.cellHeight - style.strokeWidth - dpToPx(4.0f)) / 2.0f;
        }
        canvas.drawCircle(photoCircleLeft + (style.cellWidth - style.strokeWidth) / 2.0f, photoCircleTop + (style.cellHeight - style.strokeWidth) / 2.0f, photoCircleRadius, style.circleStrokePaint);
    }

    // 是否属于上一个月
    private boolean isBeforeMonth(int n)
    {
        return n < firstWeekOffset;
    }

    // 是否属于下一个月
    private boolean isAfterMonth(int n)
    {
        return n >= monthEndIndex;
    }

    /**
     * Fills dayNumbers and the two boundary indices, then sets monthStartDate and monthEndDate to
     * the first and last visible dates. Example: a month beginning on Wednesday has DAY_OF_WEEK 4,
     * so the 1st goes to index 3 and cells 0..2 count back from the previous month's last day.
     */
    private void computeMonthLayout()
    {
        calendar.setTime(currentDate);

        calendar.set(Calendar.DATE, 1);	                    // 定位到目前月份的第一天...
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        Log.d(TAG, "day in week:" + day);
        if(day==Calendar.SUNDAY)
        {
            day = 8 ;
        }
        day -= 1 ;
        firstWeekOffset = day;
        dayNumbers[day] = 1 ;	                            // 确定1号的位置.

        if (day > 0)
        {
            // Setting DATE to 0 rolls the lenient calendar back to the last day of the previous
            // month.
            calendar.set(Calendar.DATE, 0);		            // 定位到上一个月份...
            day = calendar.get(Calendar.DATE);	            // 获取上个月最后一天是几号
            // 向前面一个月，填充

            for (int i=firstWeekOffset-1; i>=0; i--)
            {
                dayNumbers[i] = day;
                day -- ;
            }

            // The calendar is still in the previous month here, so this lands on the date shown in
            // cell 0.
            calendar.set(Calendar.DATE, dayNumbers[0]); 	// 定位到页面上的第一天...
        }

        monthStartDate = calendar.getTime() ;               // 记住页面开始的日期...

        // 填充本月的日期
        calendar.setTime(currentDate) ;
        int monthAmount = 1;
        calendar.add(Calendar.MONTH, monthAmount);
        // Moving forward a month and then setting DATE to 0 gives the last day of the current
        // month. Calendar clamps the day when adding a month (31st to a shorter month), so the
        // result stays correct.
        calendar.set(Calendar.DATE, 0);
        day = calendar.get(Calendar.DATE);
        // 列出本月所有的日子
        for (int i = 1; i < day; i++)
        {
            // Index firstWeekOffset already holds 1, so this writes days 2..length after it.
            dayNumbers[firstWeekOffset + i] = i + 1;
        }
        monthEndIndex = firstWeekOffset + day ;

        // 下一个月份的处理
        for (int i= monthEndIndex; i < 42; i++)
        {
            dayNumbers[i] = i - monthEndIndex + 1 ;
        }

        if( monthEndIndex < 42 )
        {
            // The calendar sits on the current month's last day, so one more day moves it into the
            // next month before the last visible day number is applied.
            calendar.add(Calendar.DATE, 1);                 // 下推一天...
        }

        // 最后一天
        calendar.set(Calendar.DATE, dayNumbers[41]);
        monthEndDate = calendar.getTime() ;

    }

    /**
     * All three dates start as the same instant. The style's sizes and paints stay unset until
     * onLayout reports a change and calls computeLayout.
     */
    private void initView()
    {
        currentDate = new Date();
        todayDate = currentDate ;
        selectedStartDate = selectedEndDate = currentDate;
        calendar = Calendar.getInstance();
        calendar.setTime(currentDate);


        style = new CalendarStyle();

        style.density= getResources().getDisplayMetrics().density ;
        style.selectedColor = getResources().getColor(R.color.photo_color);
        setBackgroundColor(style.backgroundColor);

        setOnTouchListener(this);
    }

    public void getCalendatData()
    {
        calendar.getTime();
    }


    public Date getDownDate()
    {
        return downDate;
    }

    public Date getSelectedEndDate()
    {
        return selectedEndDate;
    }

    public Date getSelectedStartDate()
    {
        return selectedStartDate;
    }

    /**
     * The month is 1-based and not zero-padded, so March gives "<year>-3".
     */
    public String getYearAndmonth()
    {
        calendar.setTime(currentDate);
        return calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1);
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        Log.d(TAG, "onDraw");
        // Draws a one-stroke-high bar across the full width just below the header row.
        canvas.drawRect(0, style.headerHeight, 0 + style.width, style.headerHeight + style.strokeWidth, style.gridPaint);

        // 绘制表头(周日，周一等)的文字
        float headerYOffset = style.headerTop + style.headerHeight * 3.0f / 4.0f;
        for (int i = 0; i < style.weekDayNames.length; i++)
        {
            float x = i * style.cellWidth + (style.cellWidth - style.headerPaint.measureText(style.weekDayNames[i]))/2.0f;
            canvas.drawText(style.weekDayNames[i], x, headerYOffset, style.headerPaint);
        }

        // 填充当前月份
        computeMonthLayout();

        // Drawn before the day numbers so the filled circles sit underneath the text.
        drawSelectionRange(canvas);            // 绘制选中日期

        calendar.setTime(currentDate);
        String compareKey = "" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH);
        calendar.setTime(todayDate);
        int highlightDay = -1;
        if (("" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.MONTH)).equals(compareKey))
        {
            // Example: offset 3 and today being the 10th gives index 12.
            highlightDay = firstWeekOffset + calendar.get(Calendar.DATE) - 1;
        }

        boolean beforeMonth = isBeforeMonth(downIndex);
        boolean afterMonth = isAfterMonth(downIndex);

        // 填充日期数字
        for (int i = 0; i < 42; i++)
        {
            int textColor = style.defaultTextColor ;
            // Each cell starts from currentDate and shifts a month for other-month cells, so the
            // date formatted below carries the correct month for its day number.
            calendar.setTime(currentDate);

            if (isBeforeMonth(i))  // 上一个月的内容
            {
                textColor = style.otherMonthTextColor;
                calendar.add(Calendar.MONTH, -1);
            }
            else if (isAfterMonth(i))
            {
                textColor = style.otherMonthTextColor;
                calendar.add(Calendar.MONTH, 1);
            }
            if (highlightDay != -1 && i == highlightDay)
            {
                textColor = style.highlightColor;
            }

            drawDayText(canvas, i, "" + dayNumbers[i], textColor);

            calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[i]);

            Date da = calendar.getTime() ;
            String day = dateFormat.format(da);
            if(availableDays.contains(day) )
            {
                drawDayCircle(canvas, i, 0xffff9900);
            }

        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom)
    {
        Log.d(TAG, "[onLayout] changed:"
                + (changed ? "new size" : "not change") + " left:" + left
                + " top:" + top + " right:" + right + " bottom:" + bottom);
        // Sizes depend only on the measured size, so they are recomputed only when it changes.
        if(changed)
        {
            style.computeLayout() ;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // 宽度为屏幕宽度，高度为屏幕高度的五分之二
        style.width = getResources().getDisplayMetrics().widthPixels;
        // The specs passed in are ignored. Example: a 1080×1920 screen gives 1080×768.
        style.height = 2 * getResources().getDisplayMetrics().heightPixels/5;

        int widthSpec = MeasureSpec.makeMeasureSpec(style.width,
                MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(style.height,
                MeasureSpec.EXACTLY);
        setMeasuredDimension(widthSpec, heightSpec);

        // Because both specs are EXACTLY, the final measured size is exactly these dimensions.
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                touchDownPoint.x = (int)event.getX() ;
                touchDownPoint.y = (int)event.getY() ;
                handleTouchDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                // A horizontal move of more than 100dp counts as a swipe: rightward goes to the
                // previous month and leftward to the next. The listener is called without a null
                // check, so it must be set before the user can touch the view.
                if(event.getX()-touchDownPoint.x>dpToPx(100))
                {
                    // 向右滑动
                    listener.onPreviousMonth();
                }
                else if(touchDownPoint.x-event.getX()>dpToPx(100))
                {
                    // 向左滑动
                    listener.onNextMonth();
                }
                else
                {
                    // downDate stays null until the first touch below the header. A later touch on
                    // the header leaves the previous downDate in place, so the tap reapplies it.
                    if(downDate!=null) {
                        // In range mode taps alternate. While rangeSelecting is false, a tap
                        // closes a range against selectedStartDate and notifies the listener. The
                        // next tap sets a new single-date anchor without notifying. Example:
                        // anchor on the 10th and a tap on the 5th give start 5th, end 10th.
                        if (selectMore) {
                            // 两次点，第一次点击后再次点击
                            if (!rangeSelecting) {
                                // 以按下的日期确定范围的另一端
                                if (downDate.before(selectedStartDate)) {
                                    selectedEndDate = selectedStartDate;
                                    selectedStartDate = downDate;
                                } else {
                                    selectedEndDate = downDate;
                                }

                                rangeSelecting = true;

                                listener.onDateSelected(selectedStartDate, selectedEndDate, downDate);
                            } else {
                                rangeSelecting = false;
                                selectedStartDate = selectedEndDate = downDate;
                            }
                        } else {

                            selectedStartDate = selectedEndDate = downDate;
                            // 通知日历选择的变化
                            listener.onDateSelected(selectedEndDate, selectedStartDate, downDate);
                        }

                        // 重新绘制
                        invalidate();
                    }
                }
                break;
            default:
                break;
        }

        // Consuming every event is what makes ACTION_UP arrive after ACTION_DOWN.
        return true;
    }

    /**
     * Copies the given days into the view's own list, so later changes to the caller's list have
     * no effect. postInvalidate allows this call from a non-UI thread.
     */
    public void setAvailableDay(ArrayList<String> days)
    {
        availableDays.clear() ;
        availableDays.addAll(days);
        postInvalidate();
    }

    public void setCalendarData(Date date)
    {
        calendar.setTime(date);
        invalidate();
    }

    public void setOnItemClickListener(OnDateSelectListener listener)
    {
        this.listener = listener;
    }

    public void setSelectMore(boolean selectMore)
    {
        this.selectMore = selectMore ;
    }

    private void drawDayText(Canvas canvas, int dayOffset, String content,
                             int textColor)
    {

        int column = weekColumn(dayOffset);
        int row = weekRow(dayOffset);

        style.dayTextPaint.setColor(textColor);

        float dateTextX = (column - 1) * style.cellWidth + (style.cellWidth - style.dayTextPaint.measureText(content))	/2.0f;
        float dateTextY = style.headerTop + style.headerHeight + (row - 1)* style.cellHeight
                + style.cellHeight*2/3.0f ;

        canvas.drawText(content, dateTextX, dateTextY, style.dayTextPaint);
    }

    /**
     * Calendar.add clamps the day (the 31st becomes the last day of a shorter month) and keeps the
     * time of day. Returns the new year-month label.
     */
    public String previousMonth()
    {
        calendar.setTime(currentDate);
        calendar.add(Calendar.MONTH, -1);
        currentDate = calendar.getTime();
        invalidate();
        return getYearAndmonth();
    }

    public String nextMonth()
    {
        calendar.setTime(currentDate);
        calendar.add(Calendar.MONTH, 1);
        currentDate = calendar.getTime();
        invalidate();
        return getYearAndmonth();
    }

    /**
     * Same geometry as drawDayCircle, but drawn as a filled disc with selectedFillPaint.
     */
    private void drawSelectedCircle(Canvas canvas, int dayOffset, int fillColor)
    {
        int column = weekColumn(dayOffset);
        int row = weekRow(dayOffset);
        style.selectedFillPaint.setColor(fillColor);

        float photoCircleLeft = (column - 1) * style.cellWidth + style.strokeWidth;
        float photoCircleTop = style.headerTop + style.headerHeight + (row - 1) * style.cellHeight + style.strokeWidth;
        float photoCircleRadius;
        if (style.cellWidth < style.cellHeight) {
            photoCircleRadius = (style.cellWidth - style.strokeWidth - dpToPx(4.0f)) / 2.0f;
        } else {
            photoCircleRadius = (style.cellHeight - style.strokeWidth - dpToPx(4.0f)) / 2.0f;
        }
        canvas.drawCircle(photoCircleLeft + (style.cellWidth - style.strokeWidth) / 2.0f, photoCircleTop + (style.cellHeight - style.strokeWidth) / 2.0f, photoCircleRadius, style.selectedFillPaint);
    }

    // 行号从 1 开始
    private int weekRow(int dayOffset)
    {
        // Example: index 12 is in row 2.
        return dayOffset / 7 + 1;
    }

    public void resetSelection()
    {
        // Points the selection and the last tapped date at today.
        selectedStartDate = selectedEndDate = downDate = todayDate;
        postInvalidate();
    }

    /**
     * Does nothing when the range lies entirely outside the visible page. Otherwise it searches
     * the previous-month cells, then the current month, then the next month, and stops once the
     * end date is found. A start not on the page is pinned to cell 0 and an end not on the page to
     * cell 41, so a range crossing a page edge fills up to that edge.
     */
    private void drawSelectionRange(Canvas canvas)
    {
        if (selectedEndDate.before(monthStartDate) || selectedStartDate.after(monthEndDate))
        {
            // 页面未选中的日期
        }
        else
        {
            int[] selectedIndex = new int[] { -1, -1 };

            int from = 0, to = firstWeekOffset;

            calendar.setTime(currentDate);
            calendar.add(Calendar.MONTH, -1);

            // 前一个月
            findSelectedIndices(from, to, calendar, selectedIndex);

            from = firstWeekOffset;
            to = monthEndIndex;

            // 当前月
            if (selectedIndex[1] == -1)
            {
                calendar.setTime(currentDate);
                findSelectedIndices(from, to, calendar, selectedIndex);
            }

            // 后一个月
            if (selectedIndex[1] == -1)
            {

                calendar.setTime(currentDate);
                calendar.add(Calendar.MONTH, 1);
                from = monthEndIndex ;
                to = 42 ;
                findSelectedIndices(from, to, calendar, selectedIndex);
            }

            if (selectedIndex[0] == -1)
            {
                // 所选范围的开始不在本页面内
                selectedIndex[0] = 0;
            }

            if (selectedIndex[1] == -1)
            {
                // 所选范围的结束不在本页面内
                selectedIndex[1] = 41;
            }

            // 所选日期，填充选中颜色
            for (int day = selectedIndex[0]; day <= selectedIndex[1]; day++)
            {
                drawSelectedCircle(canvas, day, style.selectedColor);
            }
        }
    }

    /**
     * Moves the given calendar, already placed in the block's month, through each cell's day.
     * Matches use exact instant equality and stop at the end date. A date that differs in time of
     * day from the selection is never matched.
     */
    private void findSelectedIndices(int from, int to, Calendar calendar, int[] selectedIndex)
    {
        for (int c=from; c<to; c++)
        {
            calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[c]);
            Date date = calendar.getTime();
            if (date.compareTo(selectedStartDate) == 0)
            {
                selectedIndex[0] = c;
            }

            if (date.compareTo(selectedEndDate) == 0)
            {
                selectedIndex[1] = c;
                break;
            }
        }
    }

    private int dpToPx(float dp)
    {
        // Rounds half up. Example: 4dp at density 1.5 gives (int)(6 + 0.5) = 6.
        return (int)(dp *getResources().getDisplayMetrics().density + 0.5f);
    }

    // 列号从 1 开始
    private int weekColumn(int dayOffset)
    {
        // Example: index 12 is in column 6.
        return (dayOffset % 7) + 1 ;
    }

    public void clearAvailableDays()
    {
        availableDays.clear();
        postInvalidate();
    }

    /**
     * Touches on the header change nothing but still trigger a redraw. Example: with 154.3 px
     * cells, x = 400 gives column 3, and y 250 px below the header with 111 px rows gives row 3,
     * so downIndex is 2 × 7 + 2 = 16.
     */
    private void handleTouchDown(float x, float y)
    {
        if (y > style.headerTop + style.headerHeight) {
            int column = (int) (Math.floor(x / style.cellWidth) + 1);
            int row = (int) (Math.floor((y - (style.headerTop + style.headerHeight)) / (Float.valueOf(style.cellHeight))) + 1);
            downIndex = (row - 1) * 7 + column - 1;
            Log.d(TAG, "downIndex:" + downIndex);

            // 计算按下的日期
            calendar.setTime(this.currentDate);
            if (isBeforeMonth(downIndex))
            {
                calendar.add(Calendar.MONTH, -1);
            }
            else if (isAfterMonth(downIndex))
            {
                calendar.add(Calendar.MONTH, 1);
            }
            // Sets the day on the calendar after shifting its month, so cells belonging to the
            // previous or next month resolve to dates in those months.
            calendar.set(Calendar.DAY_OF_MONTH, dayNumbers[downIndex]);
            downDate = calendar.getTime();
        }
        invalidate();
    }

    /**
     * Non-static so its initialisers and computeLayout can call getResources and dpToPx.
     */
    private class CalendarStyle
    {
        public float headerTop;
        public int width;
        public int height;
        public float density;
        public float strokeWidth;
        public float headerHeight;
        public float cellWidth;
        public float cellHeight;

        public Paint gridPaint;
        public Paint headerPaint;
        public Paint dayTextPaint;
        public Paint dateBoldPaint;
        public Paint circleStrokePaint;
        public Paint markPaint;
        public Paint selectedFillPaint;
        public Path gridPath;

        // styles begin
        public int backgroundColor = Color.parseColor("#FFFFFF");

        public int highlightColor = 0xFFFF0000;
        public int selectedColor = Color.parseColor("#5677FC");

        public String[] weekDayNames = getResources().getStringArray(
                R.array.days);
        // all font colors
        private int defaultTextColor = Color.BLACK;
        private int secondaryTextColor = Color.parseColor("#666666");
        private int otherMonthTextColor = Color.parseColor("#CCCCCC");

        /**
         * Splits the height into seven nominal rows. The header is 1.3 × 0.7 = 0.91 of one row,
         * and the remaining height is shared by six day rows. Example: height 768 gives a row of
         * 109.71, a header of 99.84 and day cells of 111.36; width 1080 gives 154.29 per column.
         */
        public void computeLayout()
        {
            float totalSpaceHeight = 0 * (1 + 6);          //  0 * 7 行， , 高度

            float rowHeight = (height) / 7.0f ;

            headerTop = 0 ;

            headerHeight = rowHeight + rowHeight*0.3f;
            headerHeight *= 0.7;
            float dayHeight = (height - totalSpaceHeight - headerTop - headerHeight) / 6.0f;


            cellHeight = dayHeight ;

            cellWidth =    width/7.0f ;

            // 画笔
            gridPaint = new Paint();
            gridPaint.setColor(otherMonthTextColor);
            gridPaint.setStyle(Paint.Style.STROKE);
            // Half a density unit with a 1 px floor. Density 3 gives 1.5, while density 1 gives
            // 0.5, which is raised to 1.
            strokeWidth = (float) (density * 0.5);
            if (strokeWidth < 1.0f)
            {
                strokeWidth = 1.0f;
            }
            gridPaint.setStrokeWidth(strokeWidth);

            dateBoldPaint = new Paint();
            dateBoldPaint.setColor(defaultTextColor);
            dateBoldPaint.setAntiAlias(true);
            float tSize = dayHeight * 0.4f;
            Log.d(TAG, "text size:" + tSize);
            dateBoldPaint.setTextSize(tSize);
            dateBoldPaint.setTypeface(Typeface.DEFAULT_BOLD);

            headerPaint = new Paint();
            headerPaint.setColor(defaultTextColor);
            headerPaint.setAntiAlias(true);
            headerPaint.setTextSize(headerHeight * 0.5f);

            dayTextPaint = new Paint();
            dayTextPaint.setColor(defaultTextColor);
            dayTextPaint.setAntiAlias(true);
            dayTextPaint.setTextSize(cellHeight * 0.5f);

            // lines
            gridPath = new Path();
            gridPath.rLineTo(width, 0);
            gridPath.moveTo(0, headerTop + headerHeight);
            gridPath.rLineTo(width, 0);  // 表头下方的横线

            for (int i = 1; i < 6; i++)
            {
                // 画行和行间的线
                gridPath.moveTo(0, headerTop + headerHeight + i * cellHeight);
                gridPath.rLineTo(width, 0);

                // 画列之间的线
                gridPath.moveTo(i * cellWidth, headerTop);
                gridPath.rLineTo(0, height - headerTop);
            }

            gridPath.moveTo(6f * cellWidth, headerTop);
            gridPath.rLineTo(0, height - headerTop);

            // 标记画笔
            markPaint = new Paint();
            markPaint.setAntiAlias(true);
            markPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            markPaint.setColor(secondaryTextColor);

            // 选中日期的填充画笔
            selectedFillPaint = new Paint();
            selectedFillPaint.setAntiAlias(true);
            selectedFillPaint.setStyle(Paint.Style.FILL);
            selectedFillPaint.setColor(selectedColor);

            circleStrokePaint = new Paint();
            circleStrokePaint.setAntiAlias(true);
            circleStrokePaint.setStyle(Paint.Style.STROKE);
            // The availability ring is drawn with a 2dp stroke, independent of the grid stroke.
            circleStrokePaint.setStrokeWidth(dpToPx(2.0f));
        }
    }
}
