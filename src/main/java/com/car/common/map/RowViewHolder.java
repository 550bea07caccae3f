package com.car.common.map;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class RowViewHolder {
	View rowView;
	ImageView iconImage;
	TextView dateText;
	View timeView;
	View distanceView;
	View speedView;
}
