package com.mimetra.drugcodemanager.listener;

import com.mimetra.drugcodemanager.bean.BillsBean;

import java.util.EventListener;

/**
 * Step codes. Each stage uses Begin, Success and Error as consecutive values within its own block
 * of ten. Exception_Msg stands alone at 100. Interface fields are implicitly final.
 */
public interface UploadFileListener  extends EventListener
{

    public static int Parse_Begin = 10;
    public static int Parse_Success = 11;
    public static int Parse_Error = 12;

    public static int Load_Bill_Begin = 30;
    public static int Load_Bill_Success = 31;
    public static int Load_Bill_Error = 32;

    public static int Exception_Msg = 100;
    
    public static int Delete_File_Begin = 0;
    public static int Delete_File_Success = 1;
    public static int Delete_File_Error = 2;
    
    public static int Create_File_Begin = 20;
    public static int Create_File_Success = 21;
    public static int Create_File_Error = 22;

    public void Process(int step, String msg, BillsBean bills, String fileName, int total);
}
