package com.welvotec.mediastation.android.mediastation.db;

import com.welvotec.mediastation.android.medialib.model.MediaItem;

/**
 * One row of the local cache table: the item's leaf id, where its copy lies, and the item's last
 * modification time in seconds.
 */
public class LocalCacheItem
{
	private String id;
	private String location;
	private long lastModified;

	public LocalCacheItem()
	{
	}

	public LocalCacheItem(MediaItem pItem, String pLocation)
	{
		id = pItem.getLeafId();
		location = pLocation;
		lastModified = pItem.getLastModified();
	}

	public String getId()
	{
		return id;
	}

	public void setId(String pId)
	{
		id = pId;
	}

	public String getLocation()
	{
		return location;
	}

	public void setLocation(String pLocation)
	{
		location = pLocation;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(long pLastModified)
	{
		lastModified = pLastModified;
	}
}
