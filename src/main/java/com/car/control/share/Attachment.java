/*
 * Builds a Serializable attachment record holding size, type and url from one JSON object.
 */
package com.car.control.share;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public final class Attachment implements Serializable {
  public int    size;
  public int    type;
  public String url;
  /**
   * Missing keys give 0 or an empty url because the opt getters return defaults instead of
   * throwing. Any exception is logged and yields null, so callers must check for null.
   */
  public static Attachment fromJson(JSONObject object) {
    try {
        Attachment attachment = new Attachment();
        attachment.size    = object.optInt("size");
        attachment.type    = object.optInt("type");
        object.optInt("width");
        object.optInt("height");
        object.optInt("duration");
        attachment.url     = object.optString("url");

      return attachment;
    } catch (Exception ee) {
      Log.e("Attachment", "fromJson exception:", ee);
      return null;
    }
  }
}
