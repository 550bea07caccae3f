package com.car.control.util;

import android.text.Html;

public class TextUtil {
    /** a string resource's text with its simple HTML markup (colour, bold) applied */
    public static CharSequence format(String text) {
        // Legacy mode separates block elements with blank lines. Requires API 24+.
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    }
}
