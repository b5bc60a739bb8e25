/*
 * Holds a player entry with an id, a display name and a default flag, read from and written to
 * JSON with the keys "uid", "name" and "default".
 */
package com.welvotec.mediastation.android.medialib.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PodPlayer {
  private String uid = new String();
  private String name = new String();
  /**
   * Backs the "default" JSON key and the isDefault/setDefault pair.
   */
  private boolean defolt = false;

  /**
   * Returns null only for text that is not a JSON object.
   */
  public static PodPlayer fromString(final String string) {
    PodPlayer pod = null;
    try {
      pod = new PodPlayer(new JSONObject(string));
    } catch (JSONException e) { }
    return pod;
  }
  
  public PodPlayer() {
  }
  
  /**
   * Keys are read in order; if one is missing the exception is printed and the later fields keep
   * their initial values.
   */
  public PodPlayer(JSONObject json) {
    try {
      setUID(json.getString("uid"));
      setName(json.getString("name"));
      setDefault(json.getBoolean("default"));
      
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public JSONObject toJson() {
    JSONObject json;
    try {
      json = new JSONObject();
      json.put("uid", getUID());
      json.put("name", getName());
      json.put("default", isDefault());
    } catch (JSONException e) {
      json = null;
    }
    
    return json;
  }
  
  @Override
  public String toString() {
    final JSONObject json = toJson();
    return (json == null) ? "{ }" : json.toString();
  }
  
  public String getUID() {
    return uid;
  }

  public void setUID(String uid) {
    this.uid = uid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isDefault() {
    return defolt;
  }

  public void setDefault(boolean defolt) {
    this.defolt = defolt;
  }
}
