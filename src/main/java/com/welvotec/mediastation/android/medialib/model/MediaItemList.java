/*
 * Holds an ordered list of MediaItems that converts to and from a JSON array and a Parcel. Both
 * formats are built from each element's own toJson or writeToParcel, so the list adds only the
 * array wrapper or a leading count.
 */
package com.welvotec.mediastation.android.medialib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MediaItemList extends ArrayList<MediaItem> implements Parcelable {
  private static final long serialVersionUID = 764949845783883L;

  /**
   * Returns null only when the text is not a JSON array.
   */
  public static MediaItemList fromString(final String string) {
    MediaItemList list = null;
    try {
      list = new MediaItemList(new JSONArray(string));
    } catch (JSONException e) {
    }
    return list;
  }
  
  public MediaItemList() {
  }

  public MediaItemList(Parcel parcel) {
    readFromParcel(parcel);
  }
  
  /**
   * An element that is not a JSON object makes getJSONObject throw; it is skipped and the rest
   * still load.
   */
  public MediaItemList(JSONArray json) {
    for (int i = 0; i < json.length(); i++) {
      try {
        MediaItem item = new MediaItem(json.getJSONObject(i));
        if (item != null) {
          add(item);
        }
      } catch (JSONException e) {
      }
    }
  }
  
  public JSONArray toJson() {
    JSONArray json;
    
    json = new JSONArray();
    for (int i = 0; i < size(); i++) {
      MediaItem item = get(i);
      json.put(item.toJson());
    }
    
    return json;
  }

  @Override
  public String toString() {
    final JSONArray json = toJson();
    return (json == null) ? "[ ]" : json.toString();
  }
  
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The count goes first so readFromParcel knows how many items follow, since items are written
    // inline without a per-item creator.
    int size = size();
    out.writeInt(size);
    
    for (int i = 0; i < size; i++) {
      MediaItem item = get(i);
      item.writeToParcel(out, flags);
    }
  }

  public void readFromParcel(Parcel parcel) {
    // Clearing first makes a refill replace the contents instead of appending to them.
    clear();
    
    int size = parcel.readInt();
    
    for (int i = 0; i < size; i++) {
      MediaItem item = new MediaItem();
      item.readFromParcel(parcel);
      add(item);
    }
  }

  public static final Parcelable.Creator<MediaItemList> CREATOR
      = new Parcelable.Creator<MediaItemList>() {
    public MediaItemList createFromParcel(Parcel in) {
      return new MediaItemList(in);
    }

    public MediaItemList[] newArray(int size) {
      return null;
    }
  };
}
