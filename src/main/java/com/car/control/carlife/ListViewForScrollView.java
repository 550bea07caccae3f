package com.car.control.carlife;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that measures all of its items, so that it can be
 * placed inside a ScrollView.
 */
public class ListViewForScrollView extends ListView
{
	
	public ListViewForScrollView(Context context)
	{
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// An AT_MOST bound this large still fits a MeasureSpec's size bits. Every row is measured,
		// so the list takes its full height.
		int expandSpec = MeasureSpec.makeMeasureSpec( 
			Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	
	public ListViewForScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ListViewForScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
