/*
 * Stores operators in their own database file, with passwords kept only as salted PBKDF2 text.
 * insertOperators replaces the whole table and hashes each password with a fresh salt.
 * searchOperators filters by id; when a password is given, it re-hashes it with each row's stored
 * salt and keeps only the rows that match. The table is seeded from ApplicationSetting when the
 * file is first created.
 */
package com.mimetra.drugcodemanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.mimetra.drugcodemanager.bean.OperatorBean;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.LogUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * 操作员表
 */
public class DB_operator extends SQLiteBase {

	public final static String down_load_filename = "operator.txt";
	private static final String OperatorTableName = "operator";

	private DB_operator()
	{
		super.db_file_name = "MUSEoperator.db";
	}

	@Override
	protected void create_table(SQLiteDatabase db) {
		StringBuffer create_table_sql = new StringBuffer("CREATE TABLE "+OperatorTableName);
		// password holds the "salt:hash" text: 24 Base64 characters of salt, a colon and 44 of
		// hash, 69 in all. SQLite does not enforce the declared length.
		create_table_sql.append("(id varchar2(100) primary key,name varchar2(50),password varchar2(50));");
		System.out.println(create_table_sql.toString());
		db.execSQL(create_table_sql.toString());
		// Runs during first creation; the file already exists by then, so the getInstance call
		// inside insertOperators opens it as an existing database.
		insertOperators(ApplicationSetting.getOperatorsInit());
	}

	protected static SQLiteDatabase getInstance()
	{
		return new DB_operator().getDb();
	}

	/**
	 * 查询操作员信息
	 * @return
	 */
	public static ArrayList<OperatorBean> searchOperators(String id, String password)
	{
		SQLiteDatabase db = getInstance();
		Cursor cursor = null;
		ArrayList<OperatorBean> operatorBeans = new ArrayList<OperatorBean>();
		try{
			String sql = "SELECT * FROM "+ OperatorTableName+" where 1=1";
			List<String> args = new ArrayList<String>();
			// A null id searches every operator, so a password alone returns each operator whose
			// stored hash it matches.
			if(id!=null){
				sql += " and id=?";
				args.add(id);
			}
			cursor = db.rawQuery(sql, args.toArray(new String[0]));
			if(cursor!=null)
				while(cursor.moveToNext())
				{
					String stored = cursor.getString(cursor.getColumnIndex("password"));
					// With a null password no check is made and every row found is returned.
					// Otherwise the candidate is hashed with the salt taken from the stored text.
					// A different password, or a stored value that is null or has no salt part,
					// gives text unequal to stored, and the row is skipped.
					if(password!=null && !hashPassword(password, stored).equals(stored))
						continue;
					OperatorBean operatorBean = new OperatorBean();
					operatorBean.id = cursor.getString(cursor.getColumnIndex("id"));
					// The bean carries the caller's plain password, not the stored hash.
					operatorBean.password = password;
					operatorBean.name = cursor.getString(cursor.getColumnIndex("name"));

					operatorBeans.add(operatorBean);
				}
		}catch(Exception e)
		{
			// An exception from hashing or from the query ends the loop; rows already matched are
			// still returned.
			LogUtil.error("searchOperators error:"+e.toString(), e);
		}finally{
			if(cursor!=null&&!cursor.isClosed()) cursor.close();
			if(db!=null) db.close();
		}
		return operatorBeans;
	}

	/**
	 * 更新并写入操作员信息
	 * @param operatorBeans
	 * @return
	 */
	public static String insertOperators(List<OperatorBean> operatorBeans)
	{
		String strResult = null;
		int count = 0;
		if(operatorBeans!=null&&operatorBeans.size()!=0){
			SQLiteDatabase db = getInstance();
			ContentValues values = null;
			try{
				db.beginTransaction();
				// The delete and the inserts share one transaction. A failure, such as a null
				// password that makes hashPassword throw, rolls the table back to the previous
				// operators.
				db.delete(OperatorTableName, null, null);
				for(OperatorBean operatorBean:operatorBeans){
					values = new ContentValues();
					values.put("id", operatorBean.id);
					values.put("name", operatorBean.name);
					// Passing null as stored makes hashPassword draw a new random salt for each
					// operator.
					values.put("password", hashPassword(operatorBean.password, null));
					db.insert(OperatorTableName, null, values);
				}
				db.setTransactionSuccessful();
				count = operatorBeans.size();
			}catch(Exception e)
			{
				strResult = "insertOperators error:"+e.toString();
				LogUtil.error("insertOperators error:"+e.toString(), e);
			}finally{
				if(values!=null) values.clear();
				if(db!=null) {
					db.endTransaction();
					db.close();
				}
			}
		}else{
			strResult = "insertOperators error:传入数据为空";
		}
		return strResult;
	}

	/**
	 * A password as the table keeps it: "salt:hash", its PBKDF2 hash under a random salt, both in
	 * Base64. Given a stored value, its salt is taken again, so the same password gives the same text.
	 */
	private static String hashPassword(String password, String stored) throws Exception {
		// These 16 bytes are used only when no stored value is given. When stored has a colon
		// after at least one character, the text before it is decoded as the salt instead, so its
		// length is whatever was stored.
		byte[] salt = new byte[16];
		if (stored != null && stored.indexOf(':') > 0) {
			salt = Base64.decode(stored.substring(0, stored.indexOf(':')), Base64.NO_WRAP);
		} else {
			new SecureRandom().nextBytes(salt);
		}
		// 10000 iterations and a 256-bit key give a 32-byte hash. The same password, salt and
		// settings always give the same bytes, which the comparison in searchOperators depends on.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
	}
}
