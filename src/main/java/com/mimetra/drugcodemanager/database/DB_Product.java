/*
 * Looks up drug product details by the leading segment of a code and merges a downloaded drug
 * table into the local one. Both static entry points get a handle from getInstance and close it
 * before returning. searchProduct keeps a static, insertion-ordered cache shared by every caller,
 * and create_table defines the DrugCodeInfo columns that the lookup reads.
 */
package com.mimetra.drugcodemanager.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mimetra.drugcodemanager.bean.ProductBean;
import com.mimetra.drugcodemanager.utils.FileHelper;
import com.mimetra.drugcodemanager.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DB_Product extends SQLiteBase
{
    public static final String server_filename = "MUSEDrugCode.db";
    public static final String down_load_filename = "MUSEDrugCodeDownLoad.db";
    private static final String DrugCodeInfoTableName = "DrugCodeInfo";
    private static final String DrugCodeInfoTempTableName = "DrugCodeInfoTemp";
    /**
     * Keyed by code prefix; insertion order doubles as recency order, so the first entry is the
     * least recently used and the map holds at most 31 entries.
     */
    private static HashMap<String,ProductBean> cacheProduct = new LinkedHashMap<String, ProductBean>();

    /**
     * Private, so instances come only from getInstance, and it sets the inherited file name to the
     * server database.
     */
    private DB_Product()
    {
        db_file_name = server_filename;
    }

    @Override
    protected void create_table( SQLiteDatabase db )
    {
        // Column names here must match those read by name in searchProduct.
        StringBuffer create_table_sql = new StringBuffer( "CREATE TABLE " + DrugCodeInfoTableName + "(" );
        create_table_sql.append( "[AutoID] INT," );
        create_table_sql.append( "[Company] nvarchar(300)," );
        create_table_sql.append( "[DrugName] nvarchar(300)," );
        create_table_sql.append( "[DosageForm] nvarchar(50), " );
        create_table_sql.append( "[PreparationSpecification] nvarchar(100)," );
        create_table_sql.append( "[DrugCode] nvarchar(30)," );
        create_table_sql.append( "[PackingrrRatio] nvarchar(100)," );
        create_table_sql.append( "[CodeGrade] nvarchar(10), " );
        create_table_sql.append( "[ApprovalNumber] nvarchar(150)," );

        create_table_sql.append( "[UnitDosageForm] NVARCHAR(50)," );
        create_table_sql.append( "[PackingUnit] NVARCHAR(50)," );
        create_table_sql.append( "[PackingSpecification] NVARCHAR(50)," );
        create_table_sql.append( "[DrugType] NVARCHAR(50)," );
        create_table_sql.append( "[ApprovalValidTime] NVARCHAR(50)," );
        create_table_sql.append( "[DrugCodeEffective] NVARCHAR(30)," );

        create_table_sql.append( "CONSTRAINT [] PRIMARY KEY ([AutoID]));" );
        System.out.println(create_table_sql.toString());
        db.execSQL( create_table_sql.toString() );
        db.execSQL( "CREATE INDEX [DrugCode_index0] ON " + DrugCodeInfoTableName + " ([AutoID]);" );
        db.execSQL( "CREATE INDEX [DrugCode_index1] ON " + DrugCodeInfoTableName + " ([DrugCode]);" );

        StringBuffer create_table_sql1 = new StringBuffer("CREATE TABLE " + DrugCodeInfoTempTableName + "([DrugCodeEffective] NVARCHAR(30));");
        System.out.println(create_table_sql1.toString());
        db.execSQL( create_table_sql1.toString() );
    }



    /**
     * Builds a new DB_Product on every call; the caller must close the returned handle.
     */
    protected static SQLiteDatabase getInstance()
    {
        return new DB_Product().getDb();
    }

    /**
     * Returns null for codes under 16 characters, when no row matches, or on a failure before a
     * row is read; a null code throws before the try.
     */
    public static ProductBean searchProduct(String code)
    {
        ProductBean productBean = null;

        if(code.length()<16)
            return productBean;

        // The handle is opened even when the cache answers; the finally block closes it either
        // way.
        SQLiteDatabase db = DB_Product.getInstance();
        Cursor cursor = null;

        try
        {
            String code_version_rescode = null;
            // Prefix length: 10 or 11 take 6 characters, 89 takes 8, others take 7, so
            // 1012345678901234 gives 101234; the 16-character minimum keeps every substring in
            // range.
            String strVersion = code.substring(0,2);
            if(strVersion.equals("10") || strVersion.equals("11"))
            {
                code_version_rescode = code.substring(0,6);
            }
            else if(strVersion.equals("89"))
            {
                code_version_rescode = code.substring(0,8);
            }
            else
            {
                code_version_rescode = code.substring(0,7);
            }


            // Remove and re-put moves a hit to the end, since put on an existing key keeps its old
            // position.
            if(cacheProduct.containsKey(code_version_rescode)) {
                productBean = cacheProduct.get(code_version_rescode);

                //将访问过的元素更新至队列后
                cacheProduct.remove(code_version_rescode);
                cacheProduct.put(code_version_rescode, productBean);

            }else {
                String sql = "SELECT * FROM " + DrugCodeInfoTableName + " where DrugCode= ?";

                cursor = db.rawQuery(sql, new String[]{ code_version_rescode });

                // Only the first matching row is used; a miss is not cached, so the same prefix is
                // queried again next time.
                if (cursor != null && cursor.moveToFirst()) {
                    productBean = new ProductBean();
                    productBean.type_no = "";
                    productBean.authorized_no = cursor.getString(cursor.getColumnIndex("ApprovalNumber"));
                    // A null column becomes the text null through string concatenation.
                    productBean.physic_info = cursor.getString(cursor.getColumnIndex("DrugName")) + " " +
                            cursor.getString(cursor.getColumnIndex("DosageForm")) + " " +
                            cursor.getString(cursor.getColumnIndex("PackingSpecification"));
                    productBean.manufacturing_enterprise = cursor.getString(cursor.getColumnIndex("Company"));
                    productBean.code_level = cursor.getString(cursor.getColumnIndex("CodeGrade"));
                    productBean.pkg_ratio = cursor.getString(cursor.getColumnIndex("PackingrrRatio"));
                    productBean.code_version_rescode = code_version_rescode;

                    //读取时，如果满了则清除队列前端数据
                    if(cacheProduct.size()>30) {
                        // Evicts the first, least recently used entry once size exceeds 30: at 30
                        // the put grows the map to 31, and at 31 one removal and one put keep it
                        // there.
                        Iterator<Map.Entry<String, ProductBean>> iter = cacheProduct.entrySet().iterator();
                        if (iter.hasNext()) {

                            Map.Entry<String, ProductBean> entry = iter.next();

                            String firstKey = entry.getKey(); //  获得第一个key

                            cacheProduct.remove(firstKey);
                        }
                    }

                    cacheProduct.put(code_version_rescode, productBean);
                }
            }
        }
        catch ( Exception e )
        {
            // Errors are logged, not thrown; a bean created before the failure is returned partly
            // filled and uncached.
            LogUtil.error("searchProduct error:" + e.toString(),e);
        }
        finally
        {
            if( cursor!=null && !cursor.isClosed() )
                cursor.close();
            if( db != null )
                db.close();
        }

        return productBean;
    }

    /**
     * Returns an empty string on success or a prefixed error message on failure.
     */
    public static String ParseDownLoad()
    {
        String strResult = "";
        SQLiteDatabase db = null;
        Cursor cursor_download = null;
        try {
            db = DB_Product.getInstance();
            String strAttach = "Attach database '" + FileHelper.database_path + down_load_filename + "' as 'down'";
            String strDeAttach = "Detach database 'down'";

            db.execSQL(strAttach);

            // Adds only rows whose DrugCode is not yet local, leaving existing ones unchanged;
            // select * needs both tables to share column count and order.
            String strInsert = "Insert into DrugCodeInfo select * from down.DrugCodeInfo where DrugCode not in (select DrugCode from DrugCodeInfo)";
            db.execSQL(strInsert);

            db.execSQL(strDeAttach);
            // Nulling db keeps the finally block from closing it again.
            db.close();
            db = null;
        } catch (Exception ex) {
            strResult = "解析下载药品信息异常:" + ex.toString();
        } finally {
            if (cursor_download != null)
                cursor_download.close();
            if (db != null)
                db.close();
        }

        return strResult;
    }


}
