/*
 * Holds the numeric codes, display names and port settings for the kiosk's devices and
 * applications. Each *_list array pairs by index with the *_id array of the same prefix, so a
 * position picked from a name list gives the device or application code. In the device tables,
 * entry 0 is an empty name paired with 0, the device_not_set value.
 */
package com.zaltator.plugins;

public class define {
	public static final int	device_not_set = 0;
	/*打印机设备*/
	public static final int print_pm58 = 0x6000;	//公达打印机
	public static final int print_ez58 = 0x6001;	//固网串口ET58型打印机
	public static final int print_lr = 0x6002;	//TTL串口LR型打印机
	public static final int print_whe25 = 0x6003;	//北京炜煌WH-E25串口型打印机
	public static final int print_sgt801 = 0x6004;	//SDT-801串口型打印机
	
	/**
	 * Both arrays have six entries: index 2 selects the name at position 2 and print_id[2],
	 * print_ez58 (0x6001).
	 */
	public static final String[] print_list = {
		"",
		"公达数码PM58串口型打印机",
		"固网串口ET58型打印机",
		"TTL串口LR-IR型打印机",
		"北京炜煌WH-E25串口型打印机",
		"SDT-801串口型打印机"
	};
	
	public static final int[] print_id = {
		0,
		print_pm58,
		print_ez58,
		print_lr,
		print_whe25,
		print_sgt801
	};
	
	/**
	 * Card reader codes continue further down with card_hx (0x7002) and card_rfm13 (0x7003).
	 */
	public static final int card_mt138	=	0x7000;	//铭特MT138读卡器
	public static final int card_rc100r	=	0x7001;	// 网源RC100R读卡器

	/**
	 * Media commands use 0x9000 to 0x9005 for video and volume, and 0x9010 to 0x9013 for pictures.
	 */
	public static final int video_play	=	0x9000;	//播放视频
	public static final int video_stop	=	0x9001;	//停止视频
	public static final int video_next	=	0x9002;	//播放下一曲
	public static final int video_previous	=	0x9003;	//播放上一曲
	public static final int volume_increase=	0x9004;	//增加音量
	public static final int volume_decrease=	0x9005;	//减低音量
	public static final int pic_play	=	0x9010;	//播放图片
	public static final int pic_stop	=	0x9011;	//停止图片显示
	public static final int pic_next	=	0x9012;	//显示图片下一张
	public static final int pic_previous	=	0x9013;	//显示上一张图片

	public static final int keyboard_kmy3501	=	0x8000;	//凯明杨3501型键盘
	public static final int keyboard_onekeyboard	=	0x8001;	//九思泰达一体密码键盘
	/*
	应用程序
	================================================*/
	public static final int app_setting	=	0x10001;	//显示系统设置程序
	/**
	 * Application codes run from 0x10001 to 0x10007, above every device code in this class.
	 */
	public static final int app_javaapi	=	0x10002;	//java api 调用接口
	public static final int app_webapi	=	0x10003;	//web api 调用接口
	public static final int app_orderdevice	=	0x10004;	//自助填单机
	public static final int app_advert	=	0x10005;	//广告机程序
	public static final int app_video	=	0x10006;	//视频(电视游戏程序)
	public static final int app_webview	=	0x10007;	//封装的浏览器
	public static final int card_hx	=	0x7002;	// 惠讯高频模块读卡器
	public static final int card_rfm13	=	0x7003;	// 世融通高频模块读卡器
	
	/**
	 * Unlike the device tables, this list has no empty first entry; its seven names pair with
	 * app_id by index, so index 0 gives app_setting (0x10001).
	 */
	public static final String[] app_list = { 	"系统设置",
												"java API设备测试",
												"web API设备测试",
												"自助填单机程序",
												"广告机程序",
												"视频程序",
												"网站演示"
											};
	public static final int[] app_id = {
									app_setting,
									app_javaapi,
									app_webapi,
									app_orderdevice,
									app_advert,
									app_video,
									app_webview
								};
	
	//读卡器										
	public static final String card = "铭特MT138读卡器";
	public static final String[] card_list = {"",card,"网源RC100R读卡器","惠讯高频模块读卡器","世融通RFM-13X读卡器"};
	/**
	 * Both arrays have five entries; index 3 pairs the third reader name with card_hx (0x7002).
	 */
	public static final int[] card_id = {0,card_mt138,card_rc100r,card_hx,card_rfm13};
	
	//键盘
	public static final String keyboard = "凯明杨3501型密码键盘";
	public static final String[] keyboard_list = {"",keyboard,"九思泰达一体密码键盘"};
	/**
	 * Index 1 pairs the keyboard name with keyboard_kmy3501 (0x8000) and index 2 with
	 * keyboard_onekeyboard (0x8001).
	 */
	public static final int[] keyboard_id = {0,keyboard_kmy3501,keyboard_onekeyboard};
	
	//身份证读卡器
	public static final String idcard = "华视CVR100D串口型身份证阅读器";
	public static final String[] idcard_list = {"","新中新DKQ116DUSB型身份证阅读器",idcard,"国腾GTICR100-01USB型身份证阅读器"};
	public static final int idcard_hs_serial = 0x5001;
	public static final int idcard_gt_usb = 0x5002;
	/**
	 * The literal values equal idcard_xzx_usb, idcard_hs_serial and idcard_gt_usb, so idcard, at
	 * index 2 of idcard_list, pairs with 0x5001.
	 */
	public static final int[] idcard_id = {0,0x5000,0x5001,0x5002};
	
	//点钞机
	public static final String[] pinprint_list = {""};
	
	public static final int idcard_xzx_usb = 0x5000;
	/**
	 * USB settings for the reader coded idcard_xzx_usb. In USB endpoint addresses, bit 7 set
	 * (0x81) marks device-to-host and clear (0x01) marks host-to-device, which matches the input
	 * and output notes.
	 */
	public static final int xzx_usb_vid = 0x400;
	public static final int xzx_usb_pid = 0xc35a;
	public static final int xzx_usb_inpoint = 0x81;//输入
	public static final int xzx_usb_outpoint = 0x01;//输出
	public static final String zbdevicesConfpath = "/sdcard/zbdevices";
	/**
	 * The config file sits inside the zbdevicesConfpath directory.
	 */
	public static final String zbdevicesConf = "/sdcard/zbdevices/config.conf";
	/*设备串口*/
	public static final String dev_keyboard = "/dev/ttyS3";
	/**
	 * Each device class has its own serial device node; only the identity-card reader uses a USB
	 * serial node.
	 */
	public static final String dev_card = "/dev/ttyS2";
	public static final String dev_print = "/dev/ttyS0";
	public static final String dev_idcard = "/dev/ttyUSB0";
		
	/*国腾GT系列身份证配置*/
	public static final int gt_usb_vid = 0x10C4;
	/**
	 * Second USB settings set, for the reader coded idcard_gt_usb (0x5002); it shares input
	 * endpoint 0x81 but writes to endpoint 0x02.
	 */
	public static final int gt_usb_pid = 0xEA80;
	public static final int gt_usb_inpoint = 0x81;//输入
	public static final int gt_usb_outpoint = 0x02;//输出
	}
