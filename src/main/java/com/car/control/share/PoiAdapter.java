/*
 * Lists map search points of interest with their name and address, and marks rows whose name
 * equals the selected name. setPois swaps the whole list and setSelectedName moves the mark; both
 * redraw the list. Rows reuse a holder cached in the view tag.
 */
package com.car.control.share;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

public class PoiAdapter extends BaseAdapter {

    private List<PoiInfo> pois;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Selection is by name, not by object, so every point with the selected name is marked.
     */
    private String selectedName;

    public PoiAdapter(List<PoiInfo> poisList, Context context) {
        this.pois = poisList;
        this.context = context;
        this.selectedName = "";

        inflater = LayoutInflater.from(context);
    }

    public void setSelectedName(String name) {
        this.selectedName = name;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Object getItem(int position) {
        return pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PoiInfo poi = pois.get(position);
        PoiViewHolder holder ;

        if(convertView == null){
            convertView = inflater.inflate(R.layout.poi_item, null);
        }

        holder = (PoiViewHolder) convertView.getTag();
        if(holder == null){
            holder = new PoiViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.poi_name);
            holder.addressView = (TextView) convertView.findViewById(R.id.poi_address);
            holder.selectView = convertView.findViewById(R.id.poi_select);
            convertView.setTag(holder);
        }

        // A failure while setting the text is printed and the row is still returned.
        try {
            holder.nameView.setText(poi.name);
            holder.addressView.setText(poi.address);
        }catch (Exception e){
            e.printStackTrace();
        }

        // poi.name must not be null here, since equals is called on it, and this check is outside
        // the try above.
        if(poi.name.equals(selectedName)) {
            holder.selectView.setVisibility(View.VISIBLE);
        } else {
            holder.selectView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * The given list is kept by reference and replaces the one passed to the constructor.
     */
    public void setPois(List<PoiInfo> poiInfos){
        this.pois = poiInfos;
        notifyDataSetChanged();
    }

    private class PoiViewHolder {
        TextView nameView;
        TextView addressView;
        View selectView;
    }
}
