/*
 * Lists bound users, one row each with a name and a head image. The name falls back to a fixed
 * no-name string when it is null or empty. The head image is loaded from the user's URL with
 * Glide, resized to 200 by 200, with a default drawable shown while loading and on failure. The
 * image load is skipped, and logged, when NetworkUtil reports the context as destroyed.
 */
package com.car.control.dvr;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.bumptech.glide.Glide;
import com.car.control.util.NetworkUtil;

import java.util.List;

/**
 *
 * 用户管理adapter
 */
public class UserListAdapter extends BaseAdapter {

    private Context context;

    private List<BondUser> users;

    private LayoutInflater inflater;

    public UserListAdapter(Context context, List<BondUser> users) {
        this.context = context;
        this.users = users;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the held list reference; getCount and getView read the new list from then on, and
     * no change notification is sent from here.
     */
    public void setItems(List<BondUser> users) {
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        BondUser user = users.get(position);

        UserViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.user_item, null);
            viewHolder = new UserViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.user_name);
            viewHolder.headImage = (ImageView) convertView.findViewById(R.id.user_head);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (UserViewHolder) convertView.getTag();
        }

        String name = user.name;
        // The null check comes first so length is never called on a null name.
        if (null != name && name.length() > 0) {
            viewHolder.nameText.setText(name);
        } else {
            viewHolder.nameText.setText(R.string.no_name);
        }
        // When this check fails no load is started, so the image view keeps whatever the recycled
        // row showed before.
        if (!NetworkUtil.isContextDestroyed(context)) {
			Glide.with(context)
					.load(user.headUrl)
					.placeholder(R.drawable.head_img)
					.error(R.drawable.head_img)
                    .override(200, 200)
					.into(viewHolder.headImage);
        } else {
			Log.d("Car_UserAdapter", "getView: context is destroy");
        }
		return convertView;
	}

	private class UserViewHolder {
        TextView nameText;
        ImageView headImage;
    }
}
