/*
 * Keeps two tables in their own database file: bill-type settings keyed by name, and free-form
 * name/value parameters. Every public method opens a fresh connection through getInstance, runs
 * one query or one transaction, and closes that connection in finally, so calls share no open
 * handle. When the file is first created, the bill-type table is seeded from ApplicationSetting.
 * Later writes either merge rows by name or overwrite them. Errors are logged and reported as a
 * returned message or an empty result rather than thrown.
 */
package com.mimetra.drugcodemanager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mimetra.drugcodemanager.bean.BillsTypeBean;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 单据类型配置表
 */
public class DB_config extends SQLiteBase{

    /**
     * Both table names are joined into the SQL text; only values go through ? placeholders.
     */
    private static final String BillsTypeConfigTableName = "bills_type_config";
    private static final String ParameterConfigTableName = "parameter_config";
    /**
     * Private, so each connection comes from getInstance; the file name must be set here because
     * SQLiteBase.open builds the path from it.
     */
    private DB_config()
    {
        super.db_file_name = "MUSEconfig.db";
    }

    @Override
    protected void create_table(SQLiteDatabase db) {
        // name is the primary key, which insertBillsTypes and updateBillsTypes rely on when
        // matching rows by name; is_work holds Boolean.toString text, "true" or "false".
        StringBuffer create_table_sql = new StringBuffer("CREATE TABLE "+BillsTypeConfigTableName);
        create_table_sql.append("([name] VARCHAR2(30) primary key,[display_name] VARCHAR2(30),[stock_type] VARCHAR2(20),[enterprise_type] VARCHAR2(20),");
        create_table_sql.append("[is_work] VARCHAR2(10));");
        System.out.println(create_table_sql.toString());
        db.execSQL(create_table_sql.toString());

        create_table_sql = new StringBuffer("CREATE TABLE "+ParameterConfigTableName);
        create_table_sql.append("([name] VARCHAR2(30) primary key,[value] VARCHAR2(200) ,");
        create_table_sql.append("[display_name] VARCHAR2(30));");
        System.out.println(create_table_sql.toString());
        db.execSQL(create_table_sql.toString());
        // This runs while open() is still inside its first-creation branch. The file already
        // exists by then, so the getInstance call inside insertBillsTypes opens it as an existing
        // database on a second connection. An empty or null init map only logs an error.
        Map<String, BillsTypeBean> billsTypeBeansMap = ApplicationSetting.getBillsTypeInit();
        insertBillsTypes(billsTypeBeansMap);
        //默认设置为允许零售与批发
        ApplicationSetting.setWholesaleEnable(true);
        // Reached only from create_table, so both flags are set to enabled once, when the file is
        // first created.
        ApplicationSetting.setRetailEnable(true);
    }

    /**
     * Returns a new, separately opened connection on each call, and the caller must close it; it
     * is null if SQLiteBase.open failed.
     */
    protected static SQLiteDatabase getInstance()
    {
        return new DB_config().getDb();
    }

    /**
     *查询单据企业类型,若为空，则查询全部
     * @param enterprise_type
     * @param stock_type
     * @param is_work
     * @return
     */
    public static Map<String, BillsTypeBean> searchBillsTypes(String enterprise_type, String stock_type, String is_work)
    {
        SQLiteDatabase db = getInstance();
        Cursor cursor = null;
        // LinkedHashMap keeps rows in cursor order keyed by name; since name is the primary key,
        // no row overwrites another.
        Map<String, BillsTypeBean> billsTypeBeansMap = new LinkedHashMap<String, BillsTypeBean>();
        try{
            // "1=1" lets every filter be appended with " and", so with all three arguments null
            // the whole table is returned. Example: ("A", null, "true") gives "where 1=1 and
            // enterprise_type = ? and is_work = ?" with args ["A", "true"].
            String sql = "SELECT * FROM "+ BillsTypeConfigTableName+" where 1=1";
            List<String> args = new ArrayList<String>();
            if(enterprise_type!=null){
                sql += " and enterprise_type = ?";
                args.add(enterprise_type);
            }
            if(stock_type!=null){
                sql += " and stock_type = ?";
                args.add(stock_type);
            }
            if(is_work!=null){
                sql += " and is_work = ?";
                args.add(is_work);
            }
            cursor = db.rawQuery(sql, args.toArray(new String[0]));
            if(cursor!=null)
                while(cursor.moveToNext())
                {
                    BillsTypeBean billsTypeBean = new BillsTypeBean();
                    billsTypeBean.name = cursor.getString(cursor.getColumnIndex("name"));
                    billsTypeBean.display_name = cursor.getString(cursor.getColumnIndex("display_name"));
                    billsTypeBean.enterprise_type = cursor.getString(cursor.getColumnIndex("enterprise_type"));
                    billsTypeBean.stock_type = cursor.getString(cursor.getColumnIndex("stock_type"));
                    // Boolean.valueOf yields true only for "true", ignoring case; null or any
                    // other text gives false.
                    billsTypeBean.is_work = Boolean.valueOf(cursor.getString(cursor.getColumnIndex("is_work")));
                    billsTypeBeansMap.put(billsTypeBean.name, billsTypeBean);
                }
        }catch(Exception e)
        {
            // On failure the rows read so far are still returned, so an error looks to the caller
            // like a shorter result.
            LogUtil.error("searchBillsTypes error:"+e.toString(), e);
        }finally{
            if(cursor!=null&&!cursor.isClosed()) cursor.close();
            if(db!=null) db.close();
        }
        return billsTypeBeansMap;
    }

    /**
     * Merges by name: an existing row gets its names and types overwritten but keeps its is_work,
     * and only a missing row is inserted with the bean's is_work. Returns null on success or an
     * error message; an exception rolls the whole batch back.
     */
    public static String insertBillsTypes(Map<String, BillsTypeBean> billsTypeBeansMap)
    {
        String strResult = null;
        int count = 0;
        if(billsTypeBeansMap!=null&&billsTypeBeansMap.size()!=0){
            SQLiteDatabase db = getInstance();
            ContentValues values = null;
            try{
                // endTransaction in finally commits only if setTransactionSuccessful was reached;
                // otherwise every update and insert made by this call is undone.
                db.beginTransaction();
                int update_count = 0;
                for(BillsTypeBean billsTypeBean:billsTypeBeansMap.values()){
                    values = new ContentValues();
                    values.put("name", billsTypeBean.name);
                    values.put("display_name", billsTypeBean.display_name);
                    values.put("stock_type", billsTypeBean.stock_type);
                    values.put("enterprise_type", billsTypeBean.enterprise_type);
                    // update returns the number of matching rows, which is 0 or 1 because name is
                    // the primary key.
                    update_count = db.update(BillsTypeConfigTableName, values, "name = ?", new String[]{billsTypeBean.name});
                    if(update_count==0){
                        // is_work is added only here, after the update attempt, so it never
                        // reaches the values used by the update.
                        values.put("is_work", Boolean.toString(billsTypeBean.is_work));
                        db.insert(BillsTypeConfigTableName, null, values);
                    }
                }
                db.setTransactionSuccessful();
                count = billsTypeBeansMap.size();
            }catch(Exception e)
            {
                strResult = "insertBillsTypes error:"+e.toString();
                LogUtil.error("insertBillsTypes error:"+e.toString(), e);
            }finally{
                if(values!=null) values.clear();
                if(db!=null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }else{
            // Null or empty input opens no database and is reported as an error string.
            strResult = "insertBillsTypes error:传入数据为空";
            LogUtil.error(strResult, new Exception(strResult));
        }
        return strResult;
    }

    /**
     * Overwrites every column, including is_work, for rows whose name already exists; names not in
     * the table are ignored rather than inserted. Returns null on success or an error message.
     */
    public static String updateBillsTypes(Map<String, BillsTypeBean> billsTypeBeansMap)
    {
        String strResult = null;
        int count = 0;
        if(billsTypeBeansMap!=null&&billsTypeBeansMap.size()!=0){
            SQLiteDatabase db = getInstance();
            ContentValues values = null;
            try{
                db.beginTransaction();
                int update_count = 0;
                for(BillsTypeBean billsTypeBean:billsTypeBeansMap.values()){
                    values = new ContentValues();
                    values.put("name", billsTypeBean.name);
                    values.put("display_name", billsTypeBean.display_name);
                    values.put("stock_type", billsTypeBean.stock_type);
                    values.put("enterprise_type", billsTypeBean.enterprise_type);
                    values.put("is_work", Boolean.toString(billsTypeBean.is_work));
                    db.update(BillsTypeConfigTableName, values, "name = ?", new String[]{billsTypeBean.name});

                }
                db.setTransactionSuccessful();
                count = billsTypeBeansMap.size();
            }catch(Exception e)
            {
                strResult = "updateBillsTypes error:"+e.toString();
                LogUtil.error(strResult, e);
            }finally{
                if(values!=null) values.clear();
                if(db!=null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }else{
            strResult = "updateBillsTypes error:传入数据为空";
            LogUtil.error(strResult, new Exception(strResult));
        }
        return strResult;
    }

    public static String setParameter(String name, String value)
    {
        // Unlike the bill-type methods, success here returns an empty string, not null.
        String strResult = "";
        if(name!=null&&value!=null){
            SQLiteDatabase db = getInstance();
            ContentValues values = null;
            try{
                db.beginTransaction();
                values = new ContentValues();
                values.put("name", name);
                values.put("value", value);
                // Upsert by name: update first, and insert only when no row matched, both inside
                // one transaction. display_name is not written, so an existing row keeps its
                // display_name and a new row gets null.
                int update_count = db.update(ParameterConfigTableName, values, "name = ?", new String[]{name});
                if(update_count<=0){
                    db.insert(ParameterConfigTableName, null, values);
                }
                db.setTransactionSuccessful();
            }catch(Exception e)
            {
                strResult = "setParameter error:"+e.toString();
                LogUtil.error(strResult, e);
            }finally{
                if(values!=null) values.clear();
                if(db!=null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }else{
            strResult = "setParameter error:传入数据为空";
        }
        return strResult;
    }

    /**
     * Returns the stored value, or an empty string when the name is absent or the query fails, so
     * a missing parameter and an empty one look the same.
     */
    public static String getParameter(String name)
    {
        SQLiteDatabase db = getInstance();
        Cursor cursor = null;
        String value = "";
        try{
            String sql = "SELECT * FROM "+ ParameterConfigTableName+" where name= ?";
            // String.valueOf turns a null name into the text "null", so that lookup matches only a
            // row with that name.
            cursor = db.rawQuery(sql, new String[]{String.valueOf(name)});
            if(cursor!=null){
                // Only the first row is read; since name is the primary key, there is at most one.
                if(cursor.moveToFirst())
                    value = cursor.getString(cursor.getColumnIndex("value"));
            }
        }catch(Exception e)
        {
            LogUtil.error("getParameter error:"+e.toString(), e);
        }finally{
            if(db!=null) db.close();
            if(cursor!=null) cursor.close();
        }
        return value;
    }
}
