/*
 * Opens a subclass's database file under FileHelper.database_path. When the file does not yet
 * exist, it creates it and lets the subclass build its tables. Any failure while opening leaves
 * sqldb null, so getDb returns null.
 */
package com.mimetra.drugcodemanager.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.mimetra.drugcodemanager.utils.FileHelper;

import java.io.File;

public abstract class SQLiteBase {
	/**
	 * Must be set by the subclass constructor before getDb is called, since open builds the path
	 * from it.
	 */
	protected String db_file_name;
	private SQLiteDatabase sqldb = null;
	
	protected SQLiteDatabase getDb()
	{
		open();
		return sqldb;
	}
	public String getDb_file_name()
	{
		return this.db_file_name;
	}
	protected abstract void create_table(SQLiteDatabase db);
	protected void open() throws SQLiteException
	{
		try {
			File dbPath = new File(FileHelper.database_path + "/"+ this.db_file_name);
			if(!dbPath.exists())
			{
				try {
					dbPath.createNewFile();
					sqldb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
					create_table(sqldb);
				} catch (Exception e) {
					close();
				}
			}
			else
			{
				sqldb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			}
		} catch (SQLiteException se) {
			close();
		}
	}
	protected void close()
	{
		if(sqldb!=null)
		{
			sqldb.close();
			sqldb = null;
		}
	}
	
	
}
