package com.mimetra.drugcodemanager.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 单据工具
 */
public class BillUtil {
	//生成订单号，使用时间加随机数
    public static String getBillNumber() {
        String time = getStandardTime(System.currentTimeMillis());
        System.out.println(time);
        // Removes the separators, so "yyyy-MM-dd HH:mm:ss" becomes 14 digits in yyyyMMddHHmmss
        // order.
        time = time.replace("-", "").replace(" ", "").replace(":", "");
        //追加0-99的随机数
        int part2 = (int) (Math.random() * 100);
        // part2 is zero-padded, so the result is always 16 digits. Two calls in the same second
        // can produce the same number; the bill screen refuses a number already in use.
        return time + String.format(Locale.US, "%02d", part2);
    }

  //获得UUID,用来生成Guid,去除长度内多余的"-"即可
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
    
    
    public static String getStandardTime(long datetime)
    {
    	
        SimpleDateFormat    sdf  =  new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
        Date date=new Date(datetime);
        String dateString = sdf.format(date);   
        return dateString;   	
    }
    
    public static String getStandardTime() {
        String bjTime = "";
        try {
            Locale locale = Locale.CHINA ;// 获得中国所在地区
            String pattern = "yyyy-MM-dd HH:mm:ss"; // 设置显示日期格式
            SimpleDateFormat df = new SimpleDateFormat(pattern, locale);
            Date date = new Date(); // 取当前时间
            bjTime = df.format(date); // 设置日期格式
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(bjTime);
        return bjTime;
    }
}
