package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu search SDK's SuggestionSearch (SDK not served). With no place database here, a keyword
 * that is a point "latitude,longitude" is suggested as that point in the city asked; other keywords find nothing.
 */
public class SuggestionSearch {
    private OnGetSuggestionResultListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener l) {
        listener = l;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        final List<SuggestionResult.SuggestionInfo> list = new ArrayList<SuggestionResult.SuggestionInfo>();
        String[] parts = option.keyword == null ? new String[0] : option.keyword.split(",");
        try {
            if (parts.length == 2) {
                SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                info.pt = new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
                info.key = option.keyword;
                info.city = option.city;
                list.add(info);
            }
        } catch (NumberFormatException ignore) {
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetSuggestionResult(new SuggestionResult(list));
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
