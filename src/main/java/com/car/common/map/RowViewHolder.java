/*
 * Groups view references for the location, follow, info-text, car-location and zoom controls.
 */
package com.car.common.map;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class RowViewHolder {
	View myLocationButton;
	ImageView followButton;
	TextView infoText;
	View carLocationButton;
	View zoomInButton;
	View zoomOutButton;
}
