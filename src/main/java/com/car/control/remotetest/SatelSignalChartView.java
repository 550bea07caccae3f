/*
 * Draws a satellite signal-strength bar chart from the SatelliteInfoManager held by
 * SatelliteBaseView. Each draw re-reads the manager's list and splits it by PRN into a low group
 * (PRN 32 or less) and a high group (PRN 201 or more). Each group is sorted, capped at twelve, and
 * drawn as gray slots overlaid with bars whose height grows with SNR. singleMode chooses between a
 * two-group layout at fixed left offsets and a one-group layout centred in the view. Counts passed
 * to setSatCount are drawn as large numbers under the chart.
 */
package com.car.control.remotetest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.carassist.carcloud.R;

import com.car.control.CarControlApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SatelSignalChartView extends SatelliteBaseView {
	private Paint gridPaint;
	private Paint usedPaint;
	private Paint strokePaint;
	private Paint outlinePaint;
	private Paint labelPaint;
	private Paint countPaint;
	private Paint backgroundPaint;
	private int leftCount;
	private int rightCount;

	private List<SatelliteSignal> gpsList = null;// gps卫星列表
	private List<SatelliteSignal> otherList = null;// other系列卫星列表
	/**
	 * Screen density is read once at class load from the application's default display, and every
	 * dimension below is scaled by it; at density 2.0, barWidth is 16 px and topMargin is 14 px.
	 */
	private static float density = 1.0f;
	static {
		WindowManager windowManager = (WindowManager) CarControlApplication
				.getInstance().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
	}
	private static final float topMargin = 7 * density;
	private static final float greenOffset = 17 * density;
	/**
	 * greenOffset and redOffset are the left x of the low-PRN and high-PRN bar groups in dual
	 * mode; chartWidth is used only to centre the single-mode group.
	 */
	private static final float redOffset = 215 * density;
	private static final float chartWidth = 128 * density;
	private static final float barWidth = 8 * density;

	/**
	 * False selects drawDualChart and true selects drawSingleChart; nothing in this class changes
	 * it.
	 */
	private boolean singleMode = false;

	public SatelSignalChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SatelSignalChartView(Context context) {
		this(context, null);
	}

	public SatelSignalChartView(Context context, AttributeSet attrs,
			int defStyles) {
		super(context, attrs, defStyles);
		initPaints();

	}

	private void initPaints() {
		strokePaint = new Paint();
		strokePaint.setAntiAlias(false);
		strokePaint.setStrokeWidth(2.0f);

		outlinePaint = new Paint(strokePaint);
		outlinePaint.setColor(getResources().getColor(R.color.bar_outline));
		outlinePaint.setStyle(Paint.Style.STROKE);

		labelPaint = new Paint();
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(15);
		labelPaint.setAntiAlias(true);
		labelPaint.setColor(getResources().getColor(R.color.sigview_text_color));

		countPaint = new Paint();
		countPaint.setTextAlign(Paint.Align.CENTER);
		countPaint.setTextSize(60);
		countPaint.setAntiAlias(true);
		countPaint
				.setColor(getResources().getColor(R.color.sigview_text_color));

		backgroundPaint = new Paint();// 背景颜色
		backgroundPaint.setColor(getResources().getColor(
				R.color.sigview_background));

		gridPaint = new Paint(); // 栅格颜色
		gridPaint.setAntiAlias(false);
		gridPaint.setColor(getResources().getColor(R.color.gray));

		usedPaint = new Paint();// 已使用标签背景
		usedPaint.setAntiAlias(false);
		usedPaint.setColor(getResources().getColor(R.color.bar_used));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// strokePaint is rebuilt on every frame, so its style starts at the Paint default FILL
		// before choosePaint changes it for each bar.
		strokePaint = new Paint();
		strokePaint.setAntiAlias(false);
		strokePaint.setStrokeWidth(2.0f);

		if (!singleMode) {
			drawDualChart(canvas);
		} else {
			drawSingleChart(canvas);
		}

		// The counts sit about 60 px left and 50 px right of the horizontal centre, with their
		// baseline 70 px above the bottom edge.
		canvas.drawText(String.valueOf(leftCount), getWidth() / 2 - 60,
				getHeight() - 70, countPaint);
		canvas.drawText(String.valueOf(rightCount), getWidth() / 2 + 50,
				getHeight() - 70, countPaint);
	}

	/**
	 * Stores both counts and colours them green when valid, otherwise in the normal text colour.
	 * No redraw is requested here, so the new values appear on the next onDraw.
	 */
	public void setSatCount(int leftCount, int rightCount, boolean valid) {

		this.leftCount = leftCount;
		this.rightCount = rightCount;

		if (valid) {
			countPaint.setColor(Color.GREEN);
		} else {
			countPaint.setColor(getResources().getColor(
					R.color.sigview_text_color));
		}

	}

	/**
	 * 画双柱形图
	 * 
	 * @param canvas
	 */
	private void drawDualChart(Canvas canvas) {
		// Fresh lists are made on each frame, so satellites from an earlier draw never remain.
		gpsList = new ArrayList<SatelliteSignal>();
		otherList = new ArrayList<SatelliteSignal>();

		final float width = getWidth(); // 宽度
		// The chart uses the top 70% of the view, rounded down, and barHeight maps one SNR unit to
		// pixels so that SNR 50 fills height minus 6. For example, a 400 px tall view gives height
		// 280 and barHeight 274/50 = 5.48, so an SNR of 30 draws a 164.4 px bar.
		final float height = (float) Math.floor(getHeight() * 0.7f); // 高度
		final float top = height + topMargin; // 竖柱底部Y坐标
		final float barHeight = (height - 6) / 50.0f; // 柱状高度

		float x, y;

		SatelliteInfoManager satelliteInfoManager = getSatelliteInfoManager();
		if (satelliteInfoManager != null) {

			List<SatelliteSignal> satInfoList = satelliteInfoManager
					.getSatelliteList();
			// PRNs from 33 to 200 fall into neither list and are not drawn.
			for (int i = 0; i < satInfoList.size(); i++) {
				if (satInfoList.get(i).prn <= 32) {
					gpsList.add(satInfoList.get(i));
				}
				if (satInfoList.get(i).prn >= 201) {
					otherList.add(satInfoList.get(i));
				}
			}

			// Sorting uses SatelliteSignal's natural ordering. subList then keeps the first twelve
			// as a view, which matches the twelve slots drawn below.
			Collections.sort(gpsList);
			Collections.sort(otherList);

			if (gpsList.size() > 12) {
				gpsList = gpsList.subList(0, 12);
			}
			if (otherList.size() > 12) {
				otherList = otherList.subList(0, 12);
			}
		}

		// Every slot gets a gray background the full chart height, and slots without a satellite
		// get 0 as both the PRN and the SNR label. With no manager both lists stay empty, so all
		// 24 slots show zeros.
		for (int i = 0; i < 12; i++) {
			// Slots are spaced 1.3 bar widths apart; at density 1, slot i starts at x = 17 + 10.4
			// i.
			x = (greenOffset + i * barWidth * 1.3f);
			canvas.drawRect(x, topMargin, x + barWidth, top, gridPaint);

			if (i >= gpsList.size()) {
				canvas.drawText(String.valueOf(0),
						x + barWidth / 2.0f, top + 15, labelPaint);
				canvas.drawText(String.valueOf(0),
						x + barWidth / 2.0f, topMargin - 8, labelPaint);
			}
		}
		for (int i = 0; i < 12; i++) {
			x = (redOffset + i * barWidth * 1.3f);
			canvas.drawRect(x, topMargin, x + barWidth, top, gridPaint);
			if (i >= otherList.size()) {
				canvas.drawText(String.valueOf(0),
						x + barWidth / 2.0f, height + 12 + topMargin + 3, labelPaint);
				canvas.drawText(String.valueOf(0),
						x + barWidth / 2.0f, topMargin - 8, labelPaint);
			}
		}

		for (int i = 0; i < gpsList.size(); i++) {
			SatelliteSignal signalInfo = gpsList.get(i);

			// The bar grows upward from the baseline top, so its top y is top minus the SNR
			// height.
			float barValueHeight = signalInfo.snr * barHeight; // 高度
			x = (greenOffset + i * barWidth * 1.3f);
			y = top - barValueHeight;

			// 获取画笔
			Paint barPaint = choosePaint(signalInfo, satelliteInfoManager);

			// 非描边画笔时使用默认柱色
			if (barPaint.getStyle() != Paint.Style.STROKE) {
				// Filled bars are forced to the group colour, while outlined bars keep the colour
				// choosePaint set.
				barPaint.setColor(getResources().getColor(R.color.bar_green));
			}

			// 填充颜色
			canvas.drawRect(x, y, x + barWidth, top, barPaint);

			outlinePaint.setColor(signalInfo.color);

			// 显示文字 卫星PRN值 和 信号强度
			canvas.drawText(String.valueOf(signalInfo.prn),
					x + barWidth / 2.0f, top + 15, labelPaint);
			// %2.0f rounds SNR to a whole number padded to two characters, so 7.6 prints as " 8".
			canvas.drawText(String.format("%2.0f", signalInfo.snr), x
					+ barWidth / 2.0f, topMargin - 8, labelPaint);
		}

		// The high-PRN group repeats the loop above at redOffset, using red as the default fill.
		for (int i = 0; i < otherList.size(); i++) {
			SatelliteSignal signalInfo = otherList.get(i);

			float barValueHeight = signalInfo.snr * barHeight; // 高度
			x = (redOffset + i * barWidth * 1.3f);
			y = top - barValueHeight;

			// 获取画笔
			Paint barPaint = choosePaint(signalInfo, satelliteInfoManager);

			// 非描边画笔时使用默认柱色
			if (barPaint.getStyle() != Paint.Style.STROKE) {
				barPaint.setColor(getResources().getColor(R.color.bar_red));
			}

			canvas.drawRect(x, y, x + barWidth, top, barPaint);

			outlinePaint.setColor(signalInfo.color);

			// 显示文字 卫星PRN值 和 信号强度
			canvas.drawText(String.valueOf(signalInfo.prn),
					x + barWidth / 2, top + 15, labelPaint);
			canvas.drawText(String.format("%2.0f", signalInfo.snr), x
					+ barWidth / 2, topMargin - 8, labelPaint);
		}
	}

	/**
	 * Returns the shared strokePaint after changing it, so the result holds only until the next
	 * call. Satellites not used in the fix get an outline (STROKE), and those used get a solid bar
	 * (FILL). The colour is green for PRN 32 or less and red for PRN 201 or more. For a PRN
	 * outside both ranges nothing changes, and the paint keeps its previous colour and style.
	 */
	private Paint choosePaint(SatelliteSignal signalInfo,
			SatelliteInfoManager satelliteInfoManager) {
		if (!satelliteInfoManager.isUsedInFix(signalInfo.prn)
				&& signalInfo.prn <= 32) {
			strokePaint.setColor(getResources().getColor(R.color.bar_green));
			strokePaint.setStyle(Paint.Style.STROKE);
		} else if (!satelliteInfoManager.isUsedInFix(signalInfo.prn)
				&& signalInfo.prn >= 201) {
			strokePaint.setColor(getResources().getColor(R.color.bar_red));
			strokePaint.setStyle(Paint.Style.STROKE);
		} else {
			if (satelliteInfoManager.isUsedInFix(signalInfo.prn)
					&& signalInfo.prn <= 32) {
				strokePaint.setColor(getResources().getColor(R.color.bar_green));
				strokePaint.setStyle(Paint.Style.FILL);
			} else if (satelliteInfoManager.isUsedInFix(signalInfo.prn)
					&& signalInfo.prn >= 201) {
				strokePaint.setColor(getResources().getColor(R.color.bar_red));
				strokePaint.setStyle(Paint.Style.FILL);
			}
		}
		return strokePaint;
	}

	/**
	 * 画单柱形图
	 * 
	 * @param canvas
	 */
	private void drawSingleChart(Canvas canvas) {
		gpsList = new ArrayList<SatelliteSignal>();
		final float width = getWidth(); // 宽度
		final float height = (float) Math.floor(getHeight() * 0.7f); // 高度
		final float top = height + topMargin; // 竖柱底部Y坐标
		final float barHeight = (height - 6) / 50.0f; // 柱状高度

		float x, y;

		SatelliteInfoManager satelliteInfoManager = getSatelliteInfoManager();
		// Unlike the dual chart, the grid and zero labels are drawn only when a manager is set, so
		// a null manager leaves the chart area empty.
		if (satelliteInfoManager != null) {

			List<SatelliteSignal> satInfoList = satelliteInfoManager
					.getSatelliteList();
			for (int i = 0; i < satInfoList.size(); i++) {
				if (satInfoList.get(i).prn <= 32) {
					gpsList.add(satInfoList.get(i));
				}
			}

			Collections.sort(gpsList);

			if (gpsList.size() > 12) {
				gpsList = gpsList.subList(0, 12);
			}

			for (int i = 0; i < 12; i++) {
				// The group is centred by offsetting it by half the gap between the view width and
				// chartWidth; at density 1 on a 300 px wide view, the first slot starts at x = 86.
				x = (width - chartWidth) / 2.0f + (i * barWidth * 1.3f);
				canvas.drawRect(x, topMargin, x + barWidth, top, gridPaint);

				if (i >= gpsList.size()) {
					canvas.drawText(String.valueOf(0), x + barWidth / 2, top + 15,
							labelPaint);
					canvas.drawText(String.valueOf(0) + "", x + barWidth / 2,
							topMargin - 8, labelPaint);
				}
			}

			for (int i = 0; i < gpsList.size(); i++) {
				SatelliteSignal signalInfo = gpsList.get(i);

				float barValueHeight = signalInfo.snr * barHeight; // 高度
				x = (width - chartWidth) / 2.0f + (i * barWidth * 1.3f);
				y = top - barValueHeight;

				// 获取画笔
				Paint barPaint = choosePaint(signalInfo, satelliteInfoManager);

				// 非描边画笔时使用默认柱色
				if (barPaint.getStyle() != Paint.Style.STROKE) {
					barPaint.setColor(getResources().getColor(R.color.bar_green));
				}
				canvas.drawRect(x, y, x + barWidth, top, barPaint);

				outlinePaint.setColor(signalInfo.color);

				canvas.drawText(String.valueOf(signalInfo.prn), x + barWidth
						/ 2.0f, top + 15, labelPaint);
				canvas.drawText(String.format("%2.0f", signalInfo.snr), x
						+ barWidth / 2.0f, topMargin - 8, labelPaint);
			}
		}
	}

}
