/*
 * Describes how to reach an HTTP media server: host, port and optional user and password. It can
 * be built from the app's default shared preferences or from JSON and written back as JSON, and it
 * builds request URLs with or without credentials. Equality and hashing cover all four fields, so
 * instances can serve as map keys or be compared to spot a changed setting.
 */
package com.welvotec.mediastation.android.medialib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerDescriptor implements Serializable {
  private static final long serialVersionUID = 74998498983L;
  /**
   * Keys under which the preference constructor looks up each setting.
   */
  public static final String PREFS_HOST = "host";
  public static final String PREFS_PORT = "port";
  public static final String PREFS_USER = "user";
  public static final String PREFS_PASS = "pass";

  private String host = new String();
  private int port;
  private String user = new String();
  private String pass = new String();
  
  public static ServerDescriptor fromString(final String string) {
    ServerDescriptor server = null;
    try {
      server = new ServerDescriptor(new JSONObject(string));
    } catch (JSONException e) { }
    return server;
  }
  
  /**
   * Missing host, user or password settings become empty strings, which getUrlWithAuth reads as
   * having no credentials.
   */
  public ServerDescriptor(final Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    setHost(settings.getString(PREFS_HOST, ""));
    setUser(settings.getString(PREFS_USER, ""));
    setPass(settings.getString(PREFS_PASS, ""));
    
    // the port may be stored either as a string or as an int; an empty or non-numeric string gives 80
    try {
      setPort(Integer.parseInt(settings.getString(PREFS_PORT, "80")));
    } catch (Exception e) {
      // getString throws when the stored port is an int, e.g. 8080 saved with putInt; getAll then
      // shows the real type and getInt returns 8080, while a stored "abc" gives 80.
      setPort(settings.getAll().get(PREFS_PORT) instanceof Integer ? settings.getInt(PREFS_PORT, 80) : 80);
    }
  }
  
  /**
   * Port is read with getInt, which also accepts a numeric string such as "8080"; a missing key
   * stops the remaining fields from being set and the exception is printed.
   */
  public ServerDescriptor(JSONObject json) {
    try {
      setHost(json.getString("host"));
      setPort(json.getInt("port"));
      setUser(json.getString("user"));
      setPass(json.getString("pass"));
      
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public JSONObject toJson() {
    JSONObject json;
    try {
      json = new JSONObject();
      json.put("host", getHost());
      json.put("port", getPort());
      json.put("user", getUser());
      json.put("pass", getPass());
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
  
  public String getUrl(final String url) {
    return "http://" + getHost() + ":" + Integer.toString(getPort()) + url;
  }

  public String getUrlWithAuth(final String url) {
    if ((getUser().length() == 0) && (getPass().length() == 0)) {
      return getUrl(url);
    } else {
      return "http://" + Uri.encode(getUser()) + ":" + Uri.encode(getPass()) + "@" + getHost() + ":" + Integer.toString(getPort()) + url;
    }
  }
  
  protected void setHost(String host) {
    this.host = host;
  }
  
  public String getHost() {
    return host;
  }

  protected void setUser(String user) {
    this.user = user;
  }
  
  public String getUser() {
    return user;
  }

  protected void setPass(String pass) {
    this.pass = pass;
  }
  
  public String getPass() {
    return pass;
  }
  
  protected void setPort(int port) {
    this.port = port;
  }
  
  public int getPort() {
    return port;
  }

  @Override
  public boolean equals(Object object2) {
    boolean equalz = true;
    
    if (this == object2) {
      // Same object
      
      // return default value already declared (true)
    } else if ((object2 == null) || (object2.getClass() != this.getClass())) {
      equalz = false;
    } else {
      ServerDescriptor server2 = (ServerDescriptor) object2;
      if ((!getHost().equals(server2.getHost())) ||
          (!getUser().equals(server2.getUser())) ||
          (!getPass().equals(server2.getPass())) ||
          (getPort() != server2.getPort())) {
        equalz = false;
      }
    }
    
    return equalz;
  }

  @Override
  public int hashCode() {
    // Built from the same four fields that equals compares, so equal descriptors always give equal
    // hash codes.
    return (getHost() + ":" + getPort() + ":" + getUser() + ":" + getPass()).hashCode();
  }
}
