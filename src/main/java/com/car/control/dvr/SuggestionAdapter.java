/*
 * Adapts a list of map search suggestions to rows showing each entry's key and city. When the last
 * entry is a MySuggestionInfo, that row hides the address part and shows a clean-history view
 * instead; such an entry at any other position is shown as a normal address row. Rows are recycled
 * through a view holder stored in each row's tag, and the holder field is overwritten on every
 * getView call and read only within it.
 */
package com.car.control.dvr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.carassist.carcloud.R;

import com.baidu.mapapi.search.sug.SuggestionResult;

import java.util.List;

public class SuggestionAdapter extends BaseAdapter {

    private Context context;

    private SuggestionViewHolder holder;

    private List<SuggestionResult.SuggestionInfo> suggestions;

    private LayoutInflater inflater;

    public SuggestionAdapter(Context context,
                             List<SuggestionResult.SuggestionInfo> suggestions) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.suggestions = suggestions;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View rowview, ViewGroup parent) {

        // Only a fresh row needs its four child views looked up; a recycled row gets them back
        // from its tag.
        if (rowview == null) {
            holder = new SuggestionViewHolder();
            rowview = inflater
                    .inflate(
                            R.layout.listview_item_mapsearch,
                            null);
            holder.addressText = (TextView) rowview
                    .findViewById(R.id.mapsearch_listview_item_txtview_address);
            holder.cityText = (TextView) rowview
                    .findViewById(R.id.mapsearch_listview_item_txtview_city);
            holder.addressLayout = rowview.findViewById(R.id.mapsearch_listview_item_address);
            holder.cleanHistoryView = rowview.findViewById(R.id.mapsearch_listview_item_clean_history);
            rowview.setTag(holder);
        } else {
            holder = (SuggestionViewHolder) rowview.getTag();
        }

        // Example: with three suggestions where the third is a MySuggestionInfo, positions 0 and 1
        // show key and city, while position 2 shows only the clean-history view.
        if (position == suggestions.size() - 1 && suggestions.get(position) instanceof MySuggestionInfo) {
            holder.addressLayout.setVisibility(View.GONE);
            holder.cleanHistoryView.setVisibility(View.VISIBLE);
        } else {
            // Visibility is reset on both branches because a recycled row may have been the
            // clean-history row before.
            holder.addressLayout.setVisibility(View.VISIBLE);
            holder.cleanHistoryView.setVisibility(View.GONE);
            holder.addressText.setText(suggestions.get(position).key);
            holder.cityText.setText(suggestions.get(position).city);
        }
        return rowview;
    }

    public class SuggestionViewHolder {
        public View addressLayout;
        public TextView addressText;
        public TextView cityText;
        public View cleanHistoryView;
    }
}
