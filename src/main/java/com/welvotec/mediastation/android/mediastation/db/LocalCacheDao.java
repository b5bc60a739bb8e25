/*
 * Stores and looks up cache entries in the LOCAL_CACHE table, each mapping an ID to a location and
 * a last-modified time. The constructor opens one writable database that every method shares, so
 * close must come last; after close the field is null and further calls throw.
 */
package com.welvotec.mediastation.android.mediastation.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LocalCacheDao
{
	
	public static final String TABLE_NAME = "LOCAL_CACHE";
	public static final String COL_ID = "ID";
	public static final String COL_LOCATION = "LOCATION";
	public static final String COL_LAST_MODIFIED = "LAST_MODIFIED";
	
	private DbHelper dbHelper;
	private SQLiteDatabase database;
	
	public LocalCacheDao(Context pContext)
	{
		//open database
		dbHelper = new DbHelper(pContext);
		database = dbHelper.getWritableDatabase();
	}
	
	@Override
	public void finalize()
	{
    	close();
    }
	
	public void close()
	{
		if (database != null) {
			database.close();	
			database = null;
		}
	}
	
	public SQLiteDatabase getdatabase()
	{
		return database;
	}
	
	/**
	 * Removes any rows with the same ID before inserting, so repeated calls leave one row per ID;
	 * returns the new row ID, or -1 when the insert fails.
	 */
	public long create(LocalCacheItem pLocalCache)
	{
		//delete existing item
		delete (pLocalCache);
		
		//insert new item
		ContentValues values = new ContentValues();
		values.put(COL_ID, pLocalCache.getId());
		values.put(COL_LOCATION, pLocalCache.getLocation());
		values.put(COL_LAST_MODIFIED, pLocalCache.getLastModified());
		
		return database.insert(TABLE_NAME, null, values);
	}
	
	public long delete(LocalCacheItem pLocalCache)
	{
		return delete (pLocalCache.getId());
	}
	
	public long delete(String pId)
	{
		// Returns the number of rows removed, zero when no row has that ID.
		return database.delete(TABLE_NAME, COL_ID + "=?", new String[] { String.valueOf(pId) });
	}
	
	public LocalCacheItem findById(String pId)
	{
		Cursor cursor = database.query(TABLE_NAME, new String[] { 
				COL_ID, 
				COL_LOCATION, 
				COL_LAST_MODIFIED 
				}, 
				COL_ID + "=?", 
				new String[] { String.valueOf(pId) }, null, null, null);
		
		return cursorToLocalCache(cursor);
	}
	
	/**
	 * Yields null when nothing matches; if several rows share the ID, only the first is read. The
	 * cursor is closed on both paths.
	 */
	private LocalCacheItem cursorToLocalCache(Cursor pCursor)
	{
		LocalCacheItem aLocalCache = null;
		
		if (pCursor.getCount() == 0)
		{
			aLocalCache = null;
			pCursor.close();
		}
		else
		{
			pCursor.moveToFirst();
			
			aLocalCache = new LocalCacheItem();
			aLocalCache.setId(pCursor.getString(pCursor.getColumnIndex(COL_ID)));
			aLocalCache.setLocation(pCursor.getString(pCursor.getColumnIndex(COL_LOCATION)));
			aLocalCache.setLastModified(pCursor.getLong(pCursor.getColumnIndex(COL_LAST_MODIFIED)));			
			pCursor.close();
		}
		return aLocalCache;
	}
}
