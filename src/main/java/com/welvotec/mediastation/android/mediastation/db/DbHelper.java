/*
 * Opens the SQLite file named by DB_NAME inside the application's data directory and creates the
 * single cache table the first time the database is opened.
 */
package com.welvotec.mediastation.android.mediastation.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvotec.mediastation.android.mediastation.MediastationApplication;

public class DbHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "mediastation.db";
	private static final int DB_VERSION = 1;
	
	public static String getDatabaseDir()
	{
		return MediastationApplication.getDataDirPath();
	}
	
	public DbHelper(Context pContext)
	{
		// The path is built by plain concatenation, so getDatabaseDir must end with a separator
		// for DB_NAME to land inside that directory.
		super(pContext, getDatabaseDir() + DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// ID has no unique constraint; LocalCacheDao.create keeps one row per ID by deleting
		// before it inserts.
		db.execSQL("CREATE TABLE " + LocalCacheDao.TABLE_NAME + "(" + LocalCacheDao.COL_ID + " TEXT, " + LocalCacheDao.COL_LOCATION + " TEXT, " + LocalCacheDao.COL_LAST_MODIFIED + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

}
