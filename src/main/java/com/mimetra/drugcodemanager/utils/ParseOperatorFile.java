/*
 * Reads the downloaded operator file as GBK text, one comma-separated record per line in the form
 * id,name[,password]. It turns each usable line into an OperatorBean and collects them in a list.
 * The whole list goes to DB_operator.insertOperators, whose result string is returned unchanged. A
 * missing file or any exception while reading returns a message instead.
 */
package com.mimetra.drugcodemanager.utils;

import com.mimetra.drugcodemanager.bean.OperatorBean;
import com.mimetra.drugcodemanager.database.DB_operator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ParseOperatorFile {
    public String parse()
    {
        String strResult="";
        String filePath=FileHelper.database_path+DB_operator.down_load_filename;
        File file=new File(filePath);
        if(!file.exists()){
            strResult="操作人员文件不存在";
        }else{
            BufferedReader bufferedReader=null;
            String line;
            try {
                // The file is decoded as GBK, so a file written in another encoding would produce
                // garbled names.
                String encoding="GBK";
                InputStreamReader read = new InputStreamReader(new FileInputStream(file), encoding);
                bufferedReader = new BufferedReader(read);
                List<OperatorBean> operatorBeans=new ArrayList<>();
                while ((line = bufferedReader.readLine()) != null) {
                    line=line.trim();
                    String[] strs=line.split(",");
                    // A blank line splits into a single element and is skipped here, as is any
                    // line without a comma.
                    if(strs.length<2){
                        continue;
                    }
                    OperatorBean operatorBean=new OperatorBean();
                    operatorBean.id=strs[0].trim();
                    operatorBean.name=strs[1].trim();
                    // The password is optional. "7,Li" gets an empty password, and because
                    // String.split drops trailing empty strings, "7,Li," does too. Fields after
                    // the third are ignored.
                    if(strs.length>2){
                        operatorBean.password=strs[2].trim();
                    }else{
                        operatorBean.password="";
                    }
                    operatorBeans.add(operatorBean);
                }
                bufferedReader.close();
                // Nulling the reader after the normal close keeps the finally block from closing
                // it again. finally only closes the reader when an exception was thrown part-way
                // through reading.
                bufferedReader=null;

                // Unlike the corporation parser, an empty list is still handed to the database.
                strResult= DB_operator.insertOperators(operatorBeans);
            } catch (Exception e) {
                strResult="出现异常,"+e.toString();
            }finally {
                if(bufferedReader!=null){
                    try{
                        bufferedReader.close();
                        bufferedReader=null;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        }

        return strResult;
    }
}
