/*
 * Names the integer transaction codes as public constants so callers can refer to a request by
 * name.
 */
package com.mimetra.ibs.client;

/**
 * Every value below is distinct, so each code maps back to exactly one name.
 */
public class SystemTrancode {
    /**
     * These are compile-time constants that callers compile in, so changing one means recompiling
     * every class that uses it.
     */
    public static final int GetRegister = 911000;
    public static final int Cerfile_ChgState = 911011;
    public static final int Cerfile_GenCli = 911012;
    public static final int Cerfile_Query = 911013;
    public static final int Cerfile_GetSvrPBK = 911014;
    public static final int Cerfile_GenSvr = 911015;
    public static final int UserUpdate = 911062;
    public static final int UserCheck = 911064;
    /**
     * DownloadCERFile falls in numeric order among the Cerfile codes, not after UserCheck where it
     * is declared.
     */
    public static final int DownloadCERFile = 911016;
    public static final int ServiceTest = 900001;			//公共服务测试
    public static final int ServiceMsgTest = 900002;		//公共服务消息测试
    public static final int GetSysParam = 911024;		//读取系统参数
    public static final int QuickCheck = 911110;			//安全快速认证

    //设备和文件
    public static final int Device_ChgState = 911001;//设备状态改变
    public static final int Device_Add = 911002;//设备增加
    public static final int Device_Update = 911003;//设备更新
    public static final int Device_Query = 911004;//设备查询
    public static final int Device_Reg = 911005;//设备注册

    public static final int DownloadFile = 911017;//下载文件

    public static final int UploadFile = 911018;//上传文件
    public static final int UploadFileOk = 911019;//上传文件确认
    public static final int CheckUpgrade = 911020;//检测升级
    public static final int GetMonInfo = 911021;	//获取监控数据
    public static final int PublishReq = 911022;	//发布许可
    public static final int PublishReqOk = 911023;	//发布许可确认
    public static final int GetUpdateHistory = 911025;
}
