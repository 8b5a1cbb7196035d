/*
 * Persists bills and the drug-code rows attached to them in a local SQLite file, using a current
 * pair of tables and a history pair that share the same columns. Each public static method gets a
 * database through getInstance, does its work, and closes the handle in finally. Writes run inside
 * a transaction, so nothing is kept open between calls. Rows move from current to history through
 * batchInsertBillsAndCode, which also trims history to a given size. Reads rebuild BillsBean and
 * CodeBean objects from cursors, and the multi-ID calls accept a quoted comma list that
 * parseInList splits into bound arguments.
 */
package com.mimetra.drugcodemanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mimetra.drugcodemanager.bean.BillsBean;
import com.mimetra.drugcodemanager.bean.CodeBean;
import com.mimetra.drugcodemanager.bean.ProductBean;
import com.mimetra.drugcodemanager.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every public operation is static and builds its own instance through getInstance, so callers
 * never hold a DB_bills themselves.
 */
public class DB_bills extends SQLiteBase {
	// 表名
	private static final String billsTableName = "bills";
	/**
	 * History tables are created by the same helpers as their current twins, so their column order
	 * matches and batchInsertBillsAndCode can copy rows with a plain SELECT *.
	 */
	private static final String billsHistoryTableName = "bills_history";
	/**
	 * Code rows point to a bill only through their bills_id column. No foreign key is declared, so
	 * removing a bill leaves its codes unless the caller deletes them too, as
	 * deleteBillsRecordById and batchInsertBillsAndCode do.
	 */
	private static final String codesTableName = "codes";
	private static final String codesHistoryTableName = "codes_history";
	/**
	 * Only sets the inherited file name. The constructor is private, and getInstance is the one
	 * place an instance is made, a new one on every call.
	 */
	private DB_bills() {
		db_file_name = "MuseBills.db"; 
	}

	@Override
	protected void create_table(SQLiteDatabase db) {		
		// Both kinds of table come from the shared helpers, so a column added in create_bills or
		// create_codes reaches the current and the history table alike.
		create_bills(db,billsTableName);
		create_bills(db,billsHistoryTableName);
		create_codes(db,codesTableName);
		create_codes(db,codesHistoryTableName);
	}
	
	/**
	 *  创建Bill 表
	 * @param db
	 * @param 表名 
	 */
	private void create_bills(SQLiteDatabase db,String tableName) {
		StringBuffer create_table_sql = new StringBuffer("CREATE TABLE ");
		// bills_id is a text primary key, so a second row with the same id is rejected. SQLite
		// gives varchar2(n) columns text affinity and does not enforce the length.
		create_table_sql.append(tableName+"(bills_id varchar2(20) primary key,");
		create_table_sql.append("bills_number varchar2(20),");
		create_table_sql.append("company_name varchar2(50),");
		create_table_sql.append("company_id varchar2(50),");
		create_table_sql.append("upper_corp_order_number varchar2(30),");
		create_table_sql.append("reason varchar2(20),");
		create_table_sql.append("reason_id varchar2(20),");
		create_table_sql.append("reason_desc varchar2(50),");
		create_table_sql.append("business_id varchar2(20),");
		create_table_sql.append("business_type varchar2(20),");
		create_table_sql.append("credentials_id varchar2(20),");
		create_table_sql.append("credentials_type varchar2(20),");
		create_table_sql.append("credentials_number varchar2(30),");
		create_table_sql.append("performer_name varchar2(20),");
		create_table_sql.append("performer_number varchar2(30),");
		create_table_sql.append("supervisor_name varchar2(20),");
		create_table_sql.append("supervisor_number varchar2(30),");
		create_table_sql.append("actor varchar2(30),");
		create_table_sql.append("actor_date varchar2(20));");
		System.out.println(create_table_sql.toString());
		db.execSQL(create_table_sql.toString());
	}
	
	/**
	 *  创建Code表
	 * @param db
	 * @param 表名
	 */
	private void create_codes(SQLiteDatabase db,String tableName) {
		StringBuffer create_table_sql = new StringBuffer("CREATE TABLE ");
		// codes_id is the key. A bill's codes are found by matching bills_id, which has no index
		// of its own here.
		create_table_sql.append(tableName+"(codes_id varchar2(20) primary key,");
		create_table_sql.append("bills_id varchar2(20),");
		create_table_sql.append("drug_number varchar2(20),");
		create_table_sql.append("code_level varchar2(2),");
		create_table_sql.append("drug_name varchar2(100),");
		create_table_sql.append("authorized_no varchar2(20),");
		create_table_sql.append("manufacturing_enterprise varchar2(50),");
		create_table_sql.append("upper_corp_order_number varchar2(50));");
		db.execSQL(create_table_sql.toString());
	}

	/**
	 *  获取数据库操作对象
	 * @param 无
	 * @return （SQLiteDatabase）数据库操作对象
	 */
	protected static SQLiteDatabase getInstance(){
		// Builds a new DB_bills on every call and returns its database. The caller owns the
		// returned handle and must close it, as each method in this class does in finally.
		return new DB_bills().getDb();
	}

	/**
	 * 
	 * @param 是否操作历史数据
	 * @return （String）表名
	 */
	private static String getBillsTableName(boolean isHistory){
		// The flag picks only the table name, so the same SQL runs against either current or
		// history rows.
		return isHistory ? billsHistoryTableName : billsTableName;
	}

	private static String getCodesTableName(boolean isHistory){
		return isHistory ? codesHistoryTableName : codesTableName;
	}

	/**
	 * 将形如 '1','2','3' 的字符串拆分为各个值
	 * @param list
	 * @return 值数组
	 */
	private static String[] parseInList(String list) {
		// Walks the text once. A quote opens or closes a value, and a doubled quote inside a value
		// stands for one literal quote. A comma outside quotes ends a value, and whitespace
		// outside quotes is dropped. For example "'a', 'b''c'" gives [a, b'c], and unquoted text
		// such as "1, 2" gives [1, 2]. The last value is always added, so an empty string gives
		// one empty value and a trailing comma adds an empty last value.
		List<String> values = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		boolean inQuote = false;
		for (int i = 0; i < list.length(); i++) {
			char c = list.charAt(i);
			if (inQuote) {
				if (c == '\'') {
					if (i + 1 < list.length() && list.charAt(i + 1) == '\'') {
						current.append(c);
						i++;
					} else {
						inQuote = false;
					}
				} else {
					current.append(c);
				}
			} else if (c == '\'') {
				inQuote = true;
			} else if (c == ',') {
				values.add(current.toString());
				current.setLength(0);
			} else if (!Character.isWhitespace(c)) {
				current.append(c);
			}
		}
		values.add(current.toString());
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Joins count question marks with commas, e.g. 3 gives "?,?,?", so an IN list has one slot per
	 * bound argument. parseInList never returns an empty array, so callers here pass at least 1.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) sb.append(',');
			sb.append('?');
		}
		return sb.toString();
	}
	/**
	 * 插入Bill 表记录
	 * @param BillsBean
	 * @return 失败返回错误信息，成功返回null
	 */
	public static String insertBills(BillsBean billsBean) {
		// Returns null on success and an error text on failure, unlike the delete, update and
		// batch methods, which return an empty string on success.
		String strResult = null;
		SQLiteDatabase db = getInstance();
		if(null == billsBean)  return "insertBills error:传入数据为空";
		ContentValues values = null;
		try {			
			// endTransaction in finally commits only if setTransactionSuccessful was reached; any
			// exception before that rolls the insert back.
			db.beginTransaction(); 
			values = new ContentValues();
			values.put("bills_id",billsBean.bills_id);
			values.put("bills_number",billsBean.bills_number);
			values.put("company_name",billsBean.company_name);
			values.put("company_id",billsBean.company_id);
			values.put("upper_corp_order_number",billsBean.upper_corp_order_number);
			values.put("reason",billsBean.reason);
			values.put("reason_id",billsBean.reason_id);
			values.put("reason_desc",billsBean.reason_desc);
			values.put("business_id",billsBean.business_id);
			values.put("business_type",billsBean.business_type);
			values.put("credentials_type",billsBean.credentials_type);
			values.put("credentials_id",billsBean.credentials_id);
			values.put("credentials_number",billsBean.credentials_number);
			values.put("performer_name",billsBean.performer_name);
			values.put("performer_number",billsBean.performer_number);
			values.put("supervisor_name",billsBean.supervisor_name);
			values.put("supervisor_number",billsBean.supervisor_number);
			values.put("actor",billsBean.actor);
			values.put("actor_date",billsBean.actor_date);
			// Always targets the current table; history rows are written only by
			// batchInsertBillsAndCode. SQLiteDatabase.insert reports a constraint failure such as
			// a duplicate bills_id by returning -1 rather than throwing, and that return is not
			// read, so such a case still yields null.
			db.insert(billsTableName, null, values);
			db.setTransactionSuccessful();
		}catch (Exception e) {
			strResult = "insertBills error:" + e.toString();
			LogUtil.error("insertBills error:" + e.toString(), e);
		}finally{
			if(values != null) values.clear();
			if(db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return strResult;
	}
	
	/**
	 * 插入Code表记录	
	 * @param codeBean
	 * @return 失败返回错误信息，成功返回null
	 */
	public static String insertDrugCodes(CodeBean codeBean) {
		String strResult = null;
		SQLiteDatabase db = getInstance();
		ContentValues values = null;
		if(null == codeBean)  return "insertDrugCodes error:传入数据为空";
		try {			
			db.beginTransaction();
			values = new ContentValues();
			values.put("codes_id", codeBean.codes_id);
			values.put("bills_id", codeBean.bills_id);
			values.put("drug_name",codeBean.drug_name);
			values.put("code_level",codeBean.code_level);
			values.put("drug_number", codeBean.drug_number);
			values.put("manufacturing_enterprise",codeBean.manufacturing_enterprise);
			values.put("upper_corp_order_number",codeBean.upper_corp_order_number);
			values.put("authorized_no", codeBean.authorized_no);
			// The same -1-on-conflict behaviour applies to a duplicate codes_id. Nothing checks
			// that a bill with this bills_id exists.
			db.insert(codesTableName, null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			strResult = "insertDrugCodes error:" + e.toString();
			LogUtil.error("insertDrugCodes error:" + e.toString(), e);
		} finally {
			if (values != null) values.clear();
			if(db != null){
				db.endTransaction();
				db.close();
			}
		}
		return strResult;
	}
	
	/**
	 * 保存记录到备份库，并保留指定的记录数（按时间顺序最老的最先删除）
	 * @param billsIds
	 * @param reserveBillsNumber
	 * @return 失败返回错误信息，成功返回空字符串
	 */
	public static String batchInsertBillsAndCode(String billsIds,int reserveBillsNumber) {
		// All four copy and delete statements and the trim share one transaction, so an exception
		// anywhere rolls every step back and returns the exception text.
		String strResult = "";
		String sql = "";
		if(null == billsIds)  return "batchInsertBillsAndCode error:传入数据为空";
		SQLiteDatabase db = getInstance();
		try {
			// billsIds is a quoted list such as "'7','9'". Each value becomes one bound argument,
			// and the same array serves all four statements, which all have the same number of
			// placeholders.
			String[] idArgs = parseInList(billsIds);
			String inClause = " in (" + placeholders(idArgs.length) + ")";
			//-----将bills表记录保存到备份表-----		
			sql = "INSERT INTO "+billsHistoryTableName+" SELECT * FROM "+billsTableName+" WHERE bills_id"+inClause;
			db.beginTransaction();
			db.execSQL(sql, idArgs);
			//-----将codes表记录保存到备份表-----
			sql = "INSERT INTO "+codesHistoryTableName+" SELECT * FROM "+codesTableName+" WHERE bills_id"+inClause;
			db.execSQL(sql, idArgs);
			//-----从bills表中删除对应的记录-----
			sql = "delete from " +billsTableName+" where bills_id"+inClause;
			db.execSQL(sql, idArgs);
			//-----从codes表中删除对应的记录-----
			sql = "delete from " +codesTableName+" where bills_id"+inClause;
			db.execSQL(sql, idArgs);
			//-----只保留指定的记录数，从最早保存的记录开始依次删除记录-----
			Cursor cursor = null;
			// Ascending actor_date puts the oldest rows first, compared as text. Because the query
			// runs inside the same transaction, it already counts the rows just copied.
			sql = "select bills_id from "+billsHistoryTableName+" order by actor_date";
			cursor = db.rawQuery(sql, null);
			if(cursor != null){
				// Example: with 12 history bills and reserveBillsNumber 10, deleteNum is 2, so the
				// two oldest ids are collected. When the count is at or below the reserve, nothing
				// is removed.
				if(cursor.getCount() > reserveBillsNumber){
					int deleteNum = cursor.getCount() - reserveBillsNumber,i;
					String bills_id = "";
					List<String> delete_billsIds = new ArrayList<String>();
					for(i=0;i<deleteNum;i++){
						cursor.moveToNext();
						bills_id = cursor.getString(0);
						delete_billsIds.add(String.valueOf(bills_id));
					}
					// The ids are gathered into a list and the cursor is closed before any delete
					// runs, so the deletes are driven by the list rather than by a cursor over
					// rows being removed.
					cursor.close();
					for (String deleteId : delete_billsIds) {
						//-----从codes_history表中删除多余的记录-----
						db.delete(codesHistoryTableName, "bills_id=?", new String[]{deleteId});
						//-----从bills_history表中删除多余的记录-----
						db.delete(billsHistoryTableName, "bills_id=?", new String[]{deleteId});
					}
				}else{
					cursor.close();	
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			strResult = ex.toString();
			LogUtil.error("batchInsertBillsAndCode error:" + ex.toString(), ex);
		} finally{
			if(db != null){
				db.endTransaction();
				db.close();
			}
		}
		return strResult;
	}
	
	/**
	 * 根据ID删除Bill表的某一条记录以及对应Code表中的所有记录
	 * @param bills_id和是否操作历史数据
	 * @return 失败返回错误信息，成功返回空字符串
	 */
	public static String deleteBillsRecordById(String billsIds,boolean isHistory) {
		String sql = "";
		String strResult = "";
		// Null or empty input is rejected before the database is opened. On success the method
		// returns an empty string.
		if(null == billsIds || billsIds.length() < 1)  return "deleteBillsRecordById error:传入数据为空";
		SQLiteDatabase db = getInstance();
		try {
			db.beginTransaction();
			// 未加引号的单个ID作为一个值处理
			String[] idArgs;
			// Input that does not start with a quote is bound whole as one id, so "12" matches
			// bills_id 12, but "1,2" matches only a bill whose id is literally "1,2". Input that
			// starts with a quote goes through parseInList.
			if(!(billsIds.substring(0,1).equals("'"))){
				idArgs = new String[]{ billsIds };
			}else{
				idArgs = parseInList(billsIds);
			}
			// 删除bills表和codes表中相应的记录
			sql = "delete from " +getBillsTableName(isHistory)+" where bills_id in (" + placeholders(idArgs.length) + ")" ;
			db.execSQL(sql, idArgs);
			sql = "delete from " +getCodesTableName(isHistory)+" where bills_id in (" + placeholders(idArgs.length) + ")" ;
			db.execSQL(sql, idArgs); 
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			strResult = ex.toString();
			LogUtil.error("deleteBillsRecordById error:" + ex.toString(), ex);
		} finally{
			if(db != null){
				db.endTransaction();
				db.close();
			}
		}
		return strResult;
	}

	/**
	 * 根据ID删除codes表中的一条记录
	 * @param codeId
	 * @return 失败返回错误信息，成功返回空字符串
	 */
	public static String deleteCodeById(String codeId) {
		String strResult = "";
		// Only the current codes table is touched. Since codes_id is the key, at most one row
		// goes, and an unknown id deletes nothing yet still returns an empty string.
		if(null == codeId)  return "deleteCodeById error:传入数据为空";
		SQLiteDatabase db = getInstance();
		try {
			db.beginTransaction();
			// 删除相应的记录
			db.delete(codesTableName, " codes_id=?", new String[]{codeId});
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			strResult = ex.toString();
			LogUtil.error("deleteCodeById error:" + ex.toString(), ex);
		} finally{
			if(db != null){
				db.endTransaction();
				db.close();
			}
		}
		return strResult;
	}

	/**
	 * 更新Bills表中的某一条记录
	 * @param values
	 * @param billsId
	 * @return 失败返回错误信息，成功返回空字符串
	 */
	public static  String updateBillsById(ContentValues values,String billsId) {
		String strResult = "";
		// The keys in values must be column names of the bills table; an unknown name makes update
		// throw, and the exception text is returned. Only the current table is updated. A billsId
		// that matches no row changes nothing and still counts as success.
		if(null == values)  return "updateBillsById error:传入数据为空";
		SQLiteDatabase db = getInstance();
		try {
			db.beginTransaction();
			//更新相应的记录
			db.update(billsTableName, values, " bills_id=?", new String[]{billsId});
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			strResult = ex.toString();
			LogUtil.error("updateBillsById error:" + ex.toString(), ex);
		} finally{
			if(db != null){
				db.endTransaction();
				db.close();
			}
		}
		return strResult;
	}
	
	/**
	 * 根据处方ID 查找相应处方码信息
	 * @param 处方ID
	 * @return 处方码集合
	 */
	public static Map<String,CodeBean> searchCodeByBillsId(String billsId,boolean isHistory,boolean bCheckUnknown) {
		// Never returns null: a null billsId, no rows, or an exception all yield an empty map. The
		// LinkedHashMap keeps cursor order keyed by drug_number. If two rows share a drug_number,
		// the later bean replaces the earlier one, but the key keeps its first position.
		Map<String,CodeBean> codeBeanMap = new LinkedHashMap<String,CodeBean>();
		if(null == billsId)  return codeBeanMap;
		String sql = "SELECT * FROM "+getCodesTableName(isHistory)+" where bills_id=?";
		// Takes and closes its own handle, separate from any caller's. The bill searches call it
		// once per bill row while their own cursor is still open.
		SQLiteDatabase db = getInstance();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { billsId });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String codes_id = cursor.getString(cursor
							.getColumnIndex("codes_id"));
					String bills_id = cursor.getString(cursor
							.getColumnIndex("bills_id"));
					String drug_number = cursor.getString(cursor
							.getColumnIndex("drug_number"));
					String code_level = cursor.getString(cursor
							.getColumnIndex("code_level"));
					String authorized_no = cursor.getString(cursor
							.getColumnIndex("authorized_no"));
					String drug_name = cursor.getString(cursor
							.getColumnIndex("drug_name"));
					String manufacturing_enterprise = cursor.getString(cursor
							.getColumnIndex("manufacturing_enterprise"));
					String upper_corp_order_number = cursor.getString(cursor
							.getColumnIndex("upper_corp_order_number"));
					// The product lookup runs only when the stored drug name or enterprise is an
					// empty string; a null one reads as empty. When a product is found, it replaces
					// name, level, approval number and enterprise in the returned bean only; the
					// stored row is not changed.
					if(bCheckUnknown){
						if (drug_name == null) drug_name = "";
						if (manufacturing_enterprise == null) manufacturing_enterprise = "";
						if (drug_name.equals("") || manufacturing_enterprise.equals("")) {
							// The product is looked up by drug_number. A null result keeps the
							// values as read.
							ProductBean productBean = DB_Product.searchProduct(drug_number);
							if (productBean != null) {
								drug_name = productBean.physic_info;
								code_level = productBean.code_level;
								authorized_no = productBean.authorized_no;
								manufacturing_enterprise = productBean.manufacturing_enterprise;
							}
						}
					} 
					CodeBean codeBean = new CodeBean();
					codeBean.codes_id = codes_id;
					codeBean.bills_id = bills_id;
					codeBean.drug_number = drug_number;
					codeBean.code_level = code_level;
					codeBean.authorized_no = authorized_no;
					codeBean.drug_name = drug_name;
					codeBean.manufacturing_enterprise = manufacturing_enterprise;
					codeBean.upper_corp_order_number = upper_corp_order_number;
					codeBeanMap.put(codeBean.drug_number, codeBean);
				}
			}
		} catch (Exception ex) {
			LogUtil.error("searchCodeByBillsId error:" + ex.toString(), ex);
		} finally {			
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if(db != null){
				db.close();
			}
		}
		return codeBeanMap;
	}

	/**
	 * 根据处方ID and isHistory 查找相应的处方信息
	 * @param 处方ID,是否操作历史数据（true:查询bills_history;false:查询bills）
	 * @return 处方实体类，查找不到时返回为null
	 */
	public static BillsBean searchBillsBeanById(String billsId,boolean isHistory) {
		// Returns null for a null id, no match, or an exception. Because bills_id is the primary
		// key, moveToFirst sees at most one row.
		BillsBean billsBean = null;
		if(null == billsId)  return billsBean;
		SQLiteDatabase db = getInstance();
		Cursor cursor = null;
		String sql = "SELECT * FROM "+getBillsTableName(isHistory)+" WHERE bills_id=?";
		try {
			cursor = db.rawQuery(sql, new String[] { billsId });
			if (cursor != null && cursor.moveToFirst()) {
				String bills_id = cursor.getString(cursor.getColumnIndex("bills_id"));
				String bills_number = cursor.getString(cursor.getColumnIndex("bills_number"));
				String company_name = cursor.getString(cursor.getColumnIndex("company_name"));
				String company_id = cursor.getString(cursor.getColumnIndex("company_id"));
				String upper_corp_order_number = cursor.getString(cursor.getColumnIndex("upper_corp_order_number"));
				String reason_id = cursor.getString(cursor.getColumnIndex("reason_id"));
				String reason = cursor.getString(cursor.getColumnIndex("reason"));
				String reason_desc = cursor.getString(cursor.getColumnIndex("reason_desc"));
				String business_id = cursor.getString(cursor.getColumnIndex("business_id"));
				String business_type = cursor.getString(cursor.getColumnIndex("business_type"));
				String credentials_type= cursor.getString(cursor.getColumnIndex("credentials_type"));
				String credentials_id = cursor.getString(cursor.getColumnIndex("credentials_id"));
				String credentials_number = cursor.getString(cursor.getColumnIndex("credentials_number"));
				String performer_name = cursor.getString(cursor.getColumnIndex("performer_name"));
				String performer_number = cursor.getString(cursor.getColumnIndex("performer_number"));
				String supervisor_name = cursor.getString(cursor.getColumnIndex("supervisor_name"));
				String supervisor_number = cursor.getString(cursor.getColumnIndex("supervisor_number"));
				String actor = cursor.getString(cursor.getColumnIndex("actor"));
				String actor_date = cursor.getString(cursor.getColumnIndex("actor_date"));
				// business_id comes from the stored row. The code map is then filled with the
				// product lookup turned on, against the same current or history table.
				billsBean = new BillsBean(business_id);
				billsBean.bills_id = bills_id;
				billsBean.bills_number = bills_number;
				billsBean.company_name = company_name;
				billsBean.company_id = company_id;
				billsBean.upper_corp_order_number = upper_corp_order_number;
				billsBean.reason_id = reason_id;
				billsBean.reason = reason;
				billsBean.reason_desc = reason_desc;
				billsBean.business_type = business_type;
				billsBean.credentials_id = credentials_id;
				billsBean.credentials_type = credentials_type;
				billsBean.credentials_number = credentials_number;
				billsBean.performer_name = performer_name;
				billsBean.performer_number = performer_number;
				billsBean.supervisor_name = supervisor_name;
				billsBean.supervisor_number = supervisor_number;
				billsBean.actor = actor;
				billsBean.actor_date = actor_date;
				billsBean.codeBeanMap = searchCodeByBillsId(bills_id,isHistory,true);
			}
		} catch (Exception ex) {
			LogUtil.error("searchBillsBeanById error:" + ex.toString(), ex);
		} finally {
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if(db != null){
				db.close();
			}	
		}
		return billsBean;
	}
	
	/**
	 * 判断是否存在重复的处方
	 * @param billsId,bills_number
	 * @return true:存在重复的处方号，false:不存在
	 */
	public static boolean existDuplicateBillsNumber(String billsId,String billsNumber) {
		// Leaves out billsId itself, so checking a bill against its own saved number gives false.
		// Only the current table is searched, and a query error is logged and read as false.
		boolean bResult = false;
		if (billsId == null||billsNumber == null)
			return bResult;
		String sql = "SELECT * FROM "+ billsTableName+" where bills_id<>? and bills_number=?";
		SQLiteDatabase db = getInstance();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, new String[] { billsId, billsNumber });
			if (cursor != null && cursor.getCount() > 0) {
				bResult = true;
			}
		} catch (Exception ex) {		
			LogUtil.error("existDuplicateBillsNumber error:" + ex.toString(), ex);
		}finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return bResult;
	}

	/**
	 * 根据业务ID查找处方信息
	 * @param 业务ID,是否操作历史数据（true:查询bills_history;false:查询bills）
	 * @return 与该业务ID对应的处方信息集合，出错时为null
	 */
	public static List<BillsBean> searchBillsBeanByBusiness_id(String business_id,boolean isHistory,String key) {
		// Returns null for a null business_id, or if the query throws before the list is built. An
		// exception mid-loop returns the beans built so far.
		List<BillsBean> billsBeanList = null;
		if(null == business_id)  return billsBeanList;
		String sql;
		String[] args;
		// With no key, every bill of the business is read. With a key, the join with codes matches
		// it as a substring of bill or code fields, and DISTINCT keeps one row per bill when
		// several of its codes match.
		if(key == null || key.length() == 0){
			sql = "SELECT * FROM "+getBillsTableName(isHistory)+" where business_id=?";
			args = new String[] { business_id };
		}else{
			sql = "SELECT distinct a.* FROM "+ getBillsTableName(isHistory) + " a join " + getCodesTableName(isHistory)
					+ " b on a.bills_id = b.bills_id " + " where business_id=?" + 
					" and( a.company_name like ?" +
					" or a.company_id like ?" + 
					" or a.bills_number like ?" + 
					" or b.drug_number like ?" +
					" or b.drug_name like ?" +
					" or b.authorized_no like ?" +
					" or b.manufacturing_enterprise like ?" +
					")";
			// Example: key "asp" becomes "%asp%", bound seven times, once per LIKE. A % or _ in
			// the key still acts as a wildcard, and SQLite LIKE ignores ASCII letter case.
			String likeKey = "%" + key + "%";
			args = new String[] { business_id, likeKey, likeKey, likeKey, likeKey, likeKey, likeKey, likeKey };
		}
		Cursor cursor = null;
		Cursor count_cursor = null;
		SQLiteDatabase db = getInstance();
		try {
			cursor = db.rawQuery(sql, args);
			if (cursor != null) {
				billsBeanList = new ArrayList<BillsBean>();
				while (cursor.moveToNext()) {
					String bills_id = cursor.getString(cursor.getColumnIndex("bills_id"));
					String bills_number = cursor.getString(cursor.getColumnIndex("bills_number"));
					String company_name = cursor.getString(cursor.getColumnIndex("company_name"));
					String company_id = cursor.getString(cursor.getColumnIndex("company_id"));					
					String upper_corp_order_number = cursor.getString(cursor
							.getColumnIndex("upper_corp_order_number"));
					String reason_id = cursor.getString(cursor.getColumnIndex("reason_id"));
					String reason = cursor.getString(cursor.getColumnIndex("reason"));
					String reason_desc = cursor.getString(cursor.getColumnIndex("reason_desc"));
					String business_type = cursor.getString(cursor.getColumnIndex("business_type"));
					String credentials_id = cursor.getString(cursor.getColumnIndex("credentials_id"));
					String credentials_type = cursor.getString(cursor.getColumnIndex("credentials_type"));
					String credentials_number = cursor.getString(cursor.getColumnIndex("credentials_number"));
					String performer_name = cursor.getString(cursor.getColumnIndex("performer_name"));
					String performer_number = cursor.getString(cursor.getColumnIndex("performer_number"));
					String supervisor_name = cursor.getString(cursor.getColumnIndex("supervisor_name"));
					String supervisor_number = cursor.getString(cursor.getColumnIndex("supervisor_number"));
					String actor = cursor.getString(cursor.getColumnIndex("actor"));
					String actor_date = cursor.getString(cursor.getColumnIndex("actor_date"));
					// These beans carry code_count only. codeBeanMap is not loaded by this search.
					BillsBean billsBean = new BillsBean(business_id);
					billsBean.bills_id = bills_id;
					billsBean.bills_number = bills_number;
					billsBean.company_name = company_name;
					billsBean.company_id = company_id;
					billsBean.upper_corp_order_number = upper_corp_order_number;
					billsBean.reason_id = reason_id;
					billsBean.reason = reason;
					billsBean.reason_desc = reason_desc;
					billsBean.business_type = business_type;
					billsBean.credentials_id = credentials_id;
					billsBean.credentials_type = credentials_type;
					billsBean.credentials_number = credentials_number;
					billsBean.performer_name = performer_name;
					billsBean.performer_number = performer_number;
					billsBean.supervisor_name = supervisor_name;
					billsBean.supervisor_number = supervisor_number;
					billsBean.actor = actor;
					billsBean.actor_date = actor_date;
					//获取处方中对应的药品数量，没有药品的处方直接删除
					String sql_code_count = "select count(codes_id) as num from "+ getCodesTableName(isHistory) + " where bills_id =?";
					// Runs one count query per bill row, against the codes table chosen by the
					// same isHistory flag.
					count_cursor = db.rawQuery(sql_code_count, new String[] { String.valueOf(bills_id) });
					if(count_cursor != null && count_cursor.getCount() > 0){
						count_cursor.moveToFirst();
						try{
							int num = count_cursor.getInt(count_cursor.getColumnIndex("num"));
							billsBean.code_count = num;
						}catch(Exception ex){}
						finally{
							count_cursor.close();
						}
					}
					// A bill with zero codes is removed through deleteBillsRecordById, which takes
					// its own handle and transaction, and is left out of the list. In keyword mode
					// the join returns only bills that have at least one code row.
					if(billsBean.code_count > 0){
						billsBeanList.add(billsBean);
					} else{
						deleteBillsRecordById(billsBean.bills_id, isHistory);
					}
				}
			}
		} catch (Exception ex) {
			LogUtil.error("searchBillsBeanByBusiness_id error:" + ex.toString(), ex);
		} finally{
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if(db != null){
				db.close();
			}
		}
		return billsBeanList;
	}
	
	/**
	 * 根据处方编号查找相应的处方信息
	 * @param 处方编号的字符串（如：'1','2','3'）,是否操作历史数据（true:查询bills_history;false:查询bills）
	 * @return 与处方编号有关的处方信息集合，出错时为null
	 */
	public static List<BillsBean> searchBillsBeanByBillsNumbers(String BillsNumbers,boolean isHistory) {
		List<BillsBean> billsBeanList = null;
		if(null == BillsNumbers)  return billsBeanList;
		// Numbers are split and bound like ids, e.g. "'A1','B2'" binds A1 and B2. bills_number is
		// not unique in the schema, so one number can yield several beans.
		String[] numberArgs = parseInList(BillsNumbers);
		String sql = "SELECT * FROM "+getBillsTableName(isHistory)+" where bills_number in("+placeholders(numberArgs.length)+")";
		Cursor cursor = null;
		SQLiteDatabase db = getInstance();
		try {
			cursor = db.rawQuery(sql, numberArgs);
			if (cursor != null) {
				billsBeanList = new ArrayList<BillsBean>();
				while (cursor.moveToNext()) {
					String business_id = cursor.getString(cursor.getColumnIndex("business_id"));
					String bills_id = cursor.getString(cursor.getColumnIndex("bills_id"));
					String bills_number = cursor.getString(cursor.getColumnIndex("bills_number"));
					String company_name = cursor.getString(cursor.getColumnIndex("company_name"));
					String company_id = cursor.getString(cursor.getColumnIndex("company_id"));					
					String upper_corp_order_number = cursor.getString(cursor.getColumnIndex("upper_corp_order_number"));
					String reason_id = cursor.getString(cursor.getColumnIndex("reason_id"));
					String reason = cursor.getString(cursor.getColumnIndex("reason"));
					String reason_desc = cursor.getString(cursor.getColumnIndex("reason_desc"));
					String business_type = cursor.getString(cursor.getColumnIndex("business_type"));
					String credentials_id = cursor.getString(cursor.getColumnIndex("credentials_id"));
					String credentials_type = cursor.getString(cursor.getColumnIndex("credentials_type"));
					String credentials_number = cursor.getString(cursor.getColumnIndex("credentials_number"));
					String performer_name = cursor.getString(cursor.getColumnIndex("performer_name"));
					String performer_number = cursor.getString(cursor.getColumnIndex("performer_number"));
					String supervisor_name = cursor.getString(cursor.getColumnIndex("supervisor_name"));
					String supervisor_number = cursor.getString(cursor.getColumnIndex("supervisor_number"));
					String actor = cursor.getString(cursor.getColumnIndex("actor"));
					String actor_date = cursor.getString(cursor.getColumnIndex("actor_date"));
					// Unlike the business search, business_id is read from each row rather than
					// taken from a parameter. Null and partial returns follow the same rules as
					// the business search.
					BillsBean billsBean = new BillsBean(business_id);
					billsBean.bills_id = bills_id;
					billsBean.bills_number = bills_number;
					billsBean.company_name = company_name;
					billsBean.company_id = company_id;
					billsBean.upper_corp_order_number = upper_corp_order_number;
					billsBean.reason_id = reason_id;
					billsBean.reason = reason;
					billsBean.reason_desc = reason_desc;
					billsBean.business_type = business_type;
					billsBean.credentials_id = credentials_id;
					billsBean.credentials_type = credentials_type;
					billsBean.credentials_number = credentials_number;
					billsBean.performer_name = performer_name;
					billsBean.performer_number = performer_number;
					billsBean.supervisor_name = supervisor_name;
					billsBean.supervisor_number = supervisor_number;
					billsBean.actor = actor;
					billsBean.actor_date = actor_date;
					//获取处方中对应的药品数据
					billsBean.codeBeanMap = searchCodeByBillsId(bills_id,isHistory,true);
					billsBeanList.add(billsBean);
				}
			}
		} catch (Exception ex) {
			LogUtil.error("searchBillsBeanByBillsNumbers error:" + ex.toString(), ex);
		} finally{
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if(db != null){
				db.close();
			}
		}
		return billsBeanList;
	}
	
	/**
	 * 根据处方ID查找相应的处方信息
	 * @param 处方唯一标识的字符串（如：'1','2','3'）,是否操作历史数据（true:查询bills_history;false:查询bills）
	 * @return 与处方ID有关的处方信息集合，出错时为null
	 */
	public static List<BillsBean> searchBillsBeanByBillsIds(String billsIds,boolean isHistory) {
		List<BillsBean> billsBeanList = null;
		if(null == billsIds)  return billsBeanList;
		// Input in the form "'1','2'" is split by parseInList, giving one placeholder per id.
		String[] idArgs = parseInList(billsIds);
		String sql = "SELECT * FROM "+getBillsTableName(isHistory)+" where bills_id in("+placeholders(idArgs.length)+")";			
		Cursor cursor = null;
		SQLiteDatabase db = getInstance();
		try {
			cursor = db.rawQuery(sql, idArgs);
			if (cursor != null) {
				billsBeanList = new ArrayList<BillsBean>();
				while (cursor.moveToNext()) {
					String business_id = cursor.getString(cursor
							.getColumnIndex("business_id"));
					String bills_id = cursor.getString(cursor
							.getColumnIndex("bills_id"));
					String bills_number = cursor.getString(cursor
							.getColumnIndex("bills_number"));
					String company_name = cursor.getString(cursor
							.getColumnIndex("company_name"));
					String company_id = cursor.getString(cursor
							.getColumnIndex("company_id"));					
					String upper_corp_order_number = cursor.getString(cursor
							.getColumnIndex("upper_corp_order_number"));
					String reason_id = cursor.getString(cursor
							.getColumnIndex("reason_id"));
					String reason = cursor.getString(cursor
							.getColumnIndex("reason"));
					String reason_desc = cursor.getString(cursor
							.getColumnIndex("reason_desc"));
					String business_type = cursor.getString(cursor
							.getColumnIndex("business_type"));
					String credentials_id = cursor.getString(cursor
							.getColumnIndex("credentials_id"));
					String credentials_type = cursor.getString(cursor
							.getColumnIndex("credentials_type"));
					String credentials_number = cursor.getString(cursor
							.getColumnIndex("credentials_number"));
					String performer_name = cursor.getString(cursor
							.getColumnIndex("performer_name"));
					String performer_number = cursor.getString(cursor
							.getColumnIndex("performer_number"));
					String supervisor_name = cursor.getString(cursor
							.getColumnIndex("supervisor_name"));
					String supervisor_number = cursor.getString(cursor
							.getColumnIndex("supervisor_number"));
					String actor = cursor.getString(cursor
							.getColumnIndex("actor"));
					String actor_date = cursor.getString(cursor
							.getColumnIndex("actor_date"));
					BillsBean billsBean = new BillsBean(business_id);
					billsBean.bills_id = bills_id;
					billsBean.bills_number = bills_number;
					billsBean.company_name = company_name;
					billsBean.company_id = company_id;
					billsBean.upper_corp_order_number = upper_corp_order_number;
					billsBean.reason_id = reason_id;
					billsBean.reason = reason;
					billsBean.reason_desc = reason_desc;
					billsBean.business_type = business_type;
					billsBean.credentials_id = credentials_id;
					billsBean.credentials_type = credentials_type;
					billsBean.credentials_number = credentials_number;
					billsBean.performer_name = performer_name;
					billsBean.performer_number = performer_number;
					billsBean.supervisor_name = supervisor_name;
					billsBean.supervisor_number = supervisor_number;
					billsBean.actor = actor;
					billsBean.actor_date = actor_date;
					//获取处方中对应的药品数据
					billsBean.codeBeanMap = searchCodeByBillsId(bills_id,isHistory,false);
					billsBeanList.add(billsBean);
				}
			}
		} catch (Exception ex) {
			LogUtil.error("searchBillsBeanByBillsIds error:" + ex.toString(), ex);
		} finally{
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if(db != null){
				db.close();
			}
		}
		return billsBeanList;	
	}
	
	/**
	 * 通过药品码和处方所属类型检测处方中是否已经存在该药品码
	 * @param 药品码，处方所属类型
	 * @return 已经存在时返回处方编号，否则返回null
	 */
	public static String duplicateCodeInSameType(String drug_number,String business_id) {
		String bills_number = null;
		// Null or empty arguments return null without touching the database. Only current tables
		// are joined, so codes already moved to history never count.
		if(drug_number == null || drug_number.equals("")
				|| business_id == null || business_id.equals(""))
			return bills_number;
		String sql;
		// business_id and drug_number are unqualified in WHERE because each exists in only one of
		// the two joined tables. bills_id, present in both, is qualified in the ON clause.
		sql = "SELECT bills_number FROM "+ codesTableName + " join " + billsTableName + " on "+codesTableName+".bills_id="+ billsTableName+".bills_id"
				+" where business_id=? and drug_number=?";
		Cursor cursor = null;
		SQLiteDatabase db = getInstance();
		try {
			cursor = db.rawQuery(sql, new String[] { business_id, drug_number });
			// When several bills match, the first row returned decides, and with no ORDER BY that
			// row is not fixed.
			if (cursor != null && cursor.moveToNext()) {
				bills_number = cursor.getString(cursor.getColumnIndex("bills_number"));
			}
		} catch (Exception ex) {			
			LogUtil.error("duplicateCodeInSameType error:" + ex.toString(), ex);
		}finally{
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return bills_number;
	}

}
