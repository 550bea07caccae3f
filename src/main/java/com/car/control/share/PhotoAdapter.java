/*
 * Shows browsed photos as thumbnails in an adapter view. It asks MediaLoader for each path's
 * thumbnail bitmap and falls back to one placeholder bitmap decoded once in the constructor. Rows
 * are recycled through a view holder kept in the row's tag.
 */
package com.car.control.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.carassist.carcloud.R;

import com.car.common.MediaLoader;
import com.car.control.browser.BrowserItem;

import java.util.List;

public class PhotoAdapter extends BaseAdapter {

	private Bitmap placeholderBitmap;
	private List<BrowserItem> photos = null;
	private LayoutInflater inflater;
	
	public PhotoAdapter(Context con,List<BrowserItem> photos) {
		
		this.photos = photos;
		inflater = LayoutInflater.from(con);
		placeholderBitmap = BitmapFactory.decodeResource(con
				.getResources(), R.drawable.file_bitmap);
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BrowserItem photo = photos.get(position);
		
		PhotoViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.send_photo_item, null);
		}
		holder = (PhotoViewHolder) convertView.getTag();
		if (holder == null) {
			holder = createViewHolder(convertView);
		}
		
		String path = photo.getPath();
		// The path is passed as both arguments; a null result shows the placeholder, so a recycled
		// row never keeps the previous photo's image.
		Bitmap bitmap  = MediaLoader.getInstance().loadBitmap(path,path,MediaLoader.TYPE_THUMBNAIL);
		if (bitmap != null) {		
			holder.photoView.setImageBitmap(bitmap);
			
		} else {
			holder.photoView.setImageBitmap(placeholderBitmap);
		}
		return convertView;
	}
	
	/**
	 * Storing the holder as the view's tag lets later getView calls on a recycled row skip
	 * findViewById.
	 */
	private PhotoViewHolder createViewHolder(View view) {
		PhotoViewHolder holder = new PhotoViewHolder();
		holder.photoView =  (ImageView) view
				.findViewById(R.id.send_photo_item_image);
		view.setTag(holder);
		return holder;
	}
	
	private class PhotoViewHolder {
		ImageView photoView;
	}

}
