package com.car.control.dvr;

import com.baidu.mapapi.search.sug.SuggestionResult;

/** A place the user picked before (search history), and the "clear history" row that ends the list. */
public class MySuggestionInfo extends SuggestionResult.SuggestionInfo {
}
