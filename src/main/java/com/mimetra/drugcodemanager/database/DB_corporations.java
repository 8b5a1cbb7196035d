/*
 * Stores the supplier list in its own database file. insertCorporations replaces that list
 * wholesale, and searchCorporations reads it by substring match. Each call opens its own
 * connection through getInstance and closes it in finally.
 */
package com.mimetra.drugcodemanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mimetra.drugcodemanager.bean.CorporationBean;
import com.mimetra.drugcodemanager.utils.LogUtil;

import java.util.ArrayList;

/**
 * 供货商表
 */
public class DB_corporations extends SQLiteBase {

	public final static String down_load_filename = "corporations.xml";
	private static final String CorporationsTableName = "corporations";

	private DB_corporations()
	{
		super.db_file_name = "MUSEcompany.db";
	}

	@Override
	protected void create_table(SQLiteDatabase db) {
		StringBuffer create_table_sql = new StringBuffer("CREATE TABLE "+CorporationsTableName);
		// corp_name is the primary key, so a second bean with the same name in one batch is not
		// stored. SQLiteDatabase.insert returns -1 for it instead of throwing, and the rest of the
		// batch still commits.
		create_table_sql.append("(corp_name varchar2(100) primary key,short_code varchar2(50),corp_id varchar2(50));");
		System.out.println(create_table_sql.toString());
		db.execSQL(create_table_sql.toString());
	}

	protected static SQLiteDatabase getInstance()
	{
		return new DB_corporations().getDb();
	}

	/**
	 * 此方法用于从本地数据库查询供货商
	 * 若key为空，则查询此表中的所有供货商
	 * @param key
	 * @return
	 */
	public static ArrayList<CorporationBean> searchCorporations(String key)
	{
		SQLiteDatabase db = getInstance();
		Cursor cursor = null;
		ArrayList<CorporationBean> Corporations = new ArrayList<CorporationBean>();
		try{
			String sql = "SELECT * FROM "+ CorporationsTableName+" where corp_name like ? or short_code like ? or corp_id like ?";
			// One pattern is matched against all three columns. For example, key "12" gives "%12%"
			// and finds any row whose name, short code or id contains "12".
			String pattern = "%"+key+"%";
			cursor = db.rawQuery(sql, new String[]{pattern, pattern, pattern});
			if(cursor!=null)
				while(cursor.moveToNext())
				{
					CorporationBean corporationBean = new CorporationBean();
					corporationBean.corp_id = cursor.getString(cursor.getColumnIndex("corp_id"));
					corporationBean.corp_name = cursor.getString(cursor.getColumnIndex("corp_name"));
					corporationBean.short_code = cursor.getString(cursor.getColumnIndex("short_code"));
					Corporations.add(corporationBean);
				}
		}catch(Exception e)
		{
			// A failed query still returns the rows read before the error.
			LogUtil.error("searchCorporations error:"+e.toString(), e);
		}finally{
			if(cursor!=null&&!cursor.isClosed()) cursor.close();
			if(db!=null) db.close();
		}
		return Corporations;
	}

	/**
	 * 更新并写入供货商信息
	 * @param corporationBeans
	 * @return
	 */
	public static String insertCorporations(ArrayList<CorporationBean> corporationBeans)
	{
		// Returns null on success or an error message.
		String strResult = null;
		int count = 0;
		if(corporationBeans!=null&&corporationBeans.size()!=0){
			SQLiteDatabase db = getInstance();
			ContentValues values = null;
			try{
				db.beginTransaction();
				// Deleting every row inside the same transaction makes the call a full replace; if
				// any insert throws, the rollback restores the old list.
				db.delete(CorporationsTableName, null, null);
				for(int i=0; i<corporationBeans.size(); i++){
					values = new ContentValues();
					values.put("corp_name", corporationBeans.get(i).corp_name);
					values.put("short_code", corporationBeans.get(i).short_code);
					values.put("corp_id", corporationBeans.get(i).corp_id);
					db.insert(CorporationsTableName, null, values);
				}
				db.setTransactionSuccessful();
				count = corporationBeans.size();
			}catch(Exception e)
			{
				strResult = "insertCorporations error:"+e.toString();
				LogUtil.error("insertCorporations error:"+e.toString(), e);
			}finally{
				if(values!=null) values.clear();
				if(db!=null) {
					db.endTransaction();
					db.close();
				}
			}
		}else{
			strResult = "insertCorporations error:传入数据为空";
		}
		return strResult;
	}
}
