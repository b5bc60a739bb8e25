/*
 * Models one media-library entry (a file or a container such as a folder, album or playlist) and
 * moves it between JSON, Android Parcels and a typed view for callers. JSON and Parcel each carry
 * the same fourteen fields, so an item read back from either one has the same values, while the
 * Drawable thumbnail stays only in memory. Ids are paths of segments joined by "$" under a root
 * id, which both getLeafId and the folder fallback in getItemType rely on.
 */
package com.welvotec.mediastation.android.medialib.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaItem implements Parcelable {
	private static final String TYPE_IMAGE = "image";
	private static final String TYPE_AUDIO = "audio";
	private static final String TYPE_VIDEO = "video";
	private static final String TYPE_CONTAINER = "container";
	private static final String TYPE_MUSIC_ALBUM = "malbum";
	private static final String TYPE_MUSIC_ARTIST = "martist";
	private static final String TYPE_PHOTO_ALBUM = "palbum";  
  private static final String TYPE_PLAYLIST = "playlist";

	public static final String ROOT_PHOTO = "M1";
	public static final String ROOT_AUDIO = "M2";
	public static final String ROOT_VIDEO = "M3";
	public static final String ID_SEPARATOR = "$";
	public static final String EXTRA_RADIO = "radio";
	
  public enum ItemType { PHOTO_FOLDER, MUSIC_FOLDER, MUSIC_ALBUM, MUSIC_ARTIST, VIDEO_FOLDER, FOLDER_UNKNOWN, PLAYLIST, FILE_PHOTO, FILE_AUDIO, FILE_VIDEO, FILE_UNKNOWN };

	/**
	 * String fields start empty rather than null, so an item built with the no-argument
	 * constructor can be written to JSON or a Parcel straight away.
	 */
	private String id = new String();
	private String path = new String();
	private String type = new String();
	private String title = new String();
	private String artist = new String();
	private String album = new String();
	private String thumb = new String();
	private String extra = new String();
	private String mimeType = new String();
	private String durationText = new String();
	private boolean container = false;
	private int durationTime = 0;
	private long lastModified = 0;
	private int index = 0;
	
	/**
	 * Runtime-only image; it is not written by toJson or writeToParcel, so it is lost on any round
	 * trip.
	 */
	private Drawable thumbnail;
	
	/**
	 * Returns null only when the text is not a JSON object; an object with missing keys still
	 * yields an item, partly filled by the JSON constructor.
	 */
	public static MediaItem fromString(final String string) {
		MediaItem item = null;
		try {
			item = new MediaItem(new JSONObject(string));
		} catch (JSONException e) { }
		return item;
	}
	
	/**
	 * Key names here must match the ones read by the JSON constructor, e.g. the path goes out as
	 * "url" and the raw duration as "duration_raw".
	 */
	public JSONObject toJson() {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("id", getId());
			json.put("url", getPath());
			json.put("type", getType());
			json.put("container", isContainer());
			json.put("title", getTitle());
			json.put("artist", getArtist());
			json.put("album", getAlbum());
			json.put("extra", getExtra());
			json.put("mime_type", getMimeType());
			json.put("duration_raw", getDurationTime());
			json.put("duration_fmt", getDurationText());
			json.put("last_modified", getLastModified());
			json.put("thumb", getThumb());
			json.put("index", getIndex());
		} catch (JSONException e) {
			json = null;
		}
		
		return json;
	}
	
	@Override
	public String toString() {
		final JSONObject json = toJson();
		// Falls back to an empty-object literal so logging an item never prints "null".
		return (json == null) ? "{ }" : json.toString();
	}
	
	public MediaItem() {
		this.container = false;
	}
	
	public MediaItem(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	/**
	 * The five required keys (id, url, type, container, title) are read first with get*; if one is
	 * missing the exception is printed and every later field, including the optional ones, keeps
	 * its default value.
	 */
	public MediaItem(JSONObject json) {
		try {
			setId(json.getString("id"));
			setPath(json.getString("url"));
			setType(json.getString("type"));
			setContainer(json.getBoolean("container"));
			setTitle(json.getString("title"));
			// Optional keys use opt* with defaults, so older or smaller payloads still parse.
			setIndex(json.optInt("index", 0));
			setArtist(json.optString("artist", ""));
			setAlbum(json.optString("album", ""));
			setExtra(json.optString("extra", ""));
			setMimeType(json.optString("mime_type", ""));
			setDurationTime(json.optInt("duration_raw", 0));
			setDurationText(json.optString("duration_fmt", ""));
			setLastModified(json.optLong("last_modified", 0));
			setThumb(json.optString("thumb", ""));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}

	/**
	 * Takes the text after the last "$", e.g. "M2$12$7" gives "7"; an id without a separator such
	 * as "M1" is returned whole, and a null id gives null.
	 */
	public String getLeafId() {
    String leaf;
    
    if (id == null) {
      leaf = null;
    } else {
      int pos = id.lastIndexOf(ID_SEPARATOR);
      if (pos == -1) {
        leaf = id;
      } else {
        leaf = id.substring(pos + 1);
      }
    }

		return leaf;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	public void setContainer(boolean container) {
		this.container = container;
	}
	
	public boolean isContainer() {
		return container;
	}

	/**
	 * Compares case-sensitively, unlike getItemType, so a type of "IMAGE" maps to FILE_PHOTO there
	 * but is not a file here.
	 */
	public boolean isFile() {
		return getType().equals(TYPE_AUDIO) ||
				getType().equals(TYPE_IMAGE) ||
				getType().equals(TYPE_VIDEO);
	}
	
	/**
	 * Media types are matched before the container flag, so an "audio" item flagged as container
	 * is still FILE_AUDIO. For containers, an explicit album, artist or playlist type wins;
	 * otherwise the root prefix of the id decides, e.g. type "container" with id "M3$5" gives
	 * VIDEO_FOLDER. A non-container with an unknown type is FILE_UNKNOWN.
	 */
	public ItemType getItemType() {
	  ItemType itemType;
	  
	  if (getType().equalsIgnoreCase(TYPE_IMAGE)) {
      itemType = ItemType.FILE_PHOTO;
	  } else if (getType().equalsIgnoreCase(TYPE_AUDIO)) {
      itemType = ItemType.FILE_AUDIO;
	  } else if (getType().equalsIgnoreCase(TYPE_VIDEO)) {
      itemType = ItemType.FILE_VIDEO;
	  } else if (isContainer()) {
  	  if (getType().equalsIgnoreCase(TYPE_PHOTO_ALBUM)) {
        itemType = ItemType.PHOTO_FOLDER;
      } else if (getType().equalsIgnoreCase(TYPE_MUSIC_ALBUM)) {
        itemType = ItemType.MUSIC_ALBUM;
      } else if (getType().equalsIgnoreCase(TYPE_MUSIC_ARTIST)) {
        itemType = ItemType.MUSIC_ARTIST;
      } else if (getType().equalsIgnoreCase(TYPE_PLAYLIST)) {
        itemType = ItemType.PLAYLIST;
      } else if (id.startsWith(ROOT_PHOTO)) {
        itemType = ItemType.PHOTO_FOLDER;
      } else if (id.startsWith(ROOT_AUDIO)) {
        itemType = ItemType.MUSIC_FOLDER;
      } else if (id.startsWith(ROOT_VIDEO)) {
        itemType = ItemType.VIDEO_FOLDER;
      } else {
        itemType = ItemType.FOLDER_UNKNOWN;
      }
	  } else {
      itemType = ItemType.FILE_UNKNOWN;
	  }
	  
	  return itemType;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}
	
	public String getArtist() {
		return artist;
	}

	public void setAlbum(String album) {
		this.album = album;
	}
	
	public String getAlbum() {
		return album;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
	
	public String getThumb() {
		return thumb;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * Index and both duration setters are protected, so outside the package and subclasses only
	 * JSON or a Parcel can set them.
	 */
	protected void setIndex(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}

	protected void setDurationTime(int durationTime) {
		this.durationTime = durationTime;
	}
	
	public int getDurationTime() {
		return durationTime;
	}

	protected void setDurationText(String durationText) {
		this.durationText = durationText;
	}
	
	public String getDurationText() {
		return durationText;
	}
	
	public void setThumbnail(Drawable thumbnail) {
		this.thumbnail = thumbnail;
	}

	public Drawable getThumbnail() {
		return thumbnail;
	}
	
	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(getId());
		out.writeString(getPath());
		out.writeString(getType());
		// The boolean goes out as an int because it is read back with readInt and any non-zero
		// value counts as true.
		out.writeInt(isContainer() ? 1 : 0);
		out.writeString(getTitle());
		out.writeInt(getIndex());
		out.writeString(getArtist());
		out.writeString(getAlbum());
		out.writeString(getExtra());
		out.writeString(getMimeType());
		out.writeInt(getDurationTime());
		out.writeString(getDurationText());
		out.writeLong(getLastModified());
		out.writeString(getThumb());
	}

	/**
	 * Overwrites every parcelled field in place, so one instance can be refilled; the thumbnail is
	 * left as it was.
	 */
	public void readFromParcel(Parcel parcel) {
		setId(parcel.readString());
		setPath(parcel.readString());
		setType(parcel.readString());
		setContainer((parcel.readInt() != 0));
		setTitle(parcel.readString());
		setIndex(parcel.readInt());
		setArtist(parcel.readString());
		setAlbum(parcel.readString());
		setExtra(parcel.readString());
		setMimeType(parcel.readString());
		setDurationTime(parcel.readInt());
		setDurationText(parcel.readString());
		setLastModified(parcel.readLong());
		setThumb(parcel.readString());
	}

	/**
	 * Used by Android to rebuild an item from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<MediaItem> CREATOR
			= new Parcelable.Creator<MediaItem>() {
		public MediaItem createFromParcel(Parcel parcel) {
			return new MediaItem(parcel);
		}

		public MediaItem[] newArray(int size) {
			return null;
		}
	};
}
