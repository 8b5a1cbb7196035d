package com.mimetra.gicomscanview;

import java.util.ArrayList;

import net.sourceforge.zbar.Symbol;

/**
 * Static settings shared by every ScanView. The screens set them before scanning; ScanView reads
 * them on Start and on each frame, FinderView on each draw and CameraPreview when it opens the
 * camera. Code type ids are zbar's symbol numbers.
 */
public class ScanSetting {
	/**
	 * The symbologies the view can decode, all enabled at first.
	 */
	private static ArrayList<CodeType> codeTypeList = new ArrayList<CodeType>();
	static {
		codeTypeList.add(new CodeType(Symbol.EAN13));
		codeTypeList.add(new CodeType(Symbol.CODE128));
	}
	// 0 全屏找码(默认), 1 中间一半, 2 中间长带, 3 中间窄带, 4 中间方框
	private static int finderViewMode = 0;
	private static boolean openTorch = false;
	/**
	 * Least zbar quality (times a code was read across the scan lines of one frame) a result
	 * needs before the listeners hear of it.
	 */
	private static int quality = 1;
	// 自动对焦间隔(毫秒)
	private static int focusTime = 2000;
	private static boolean asyncDecode = false;
	private static boolean playPromptBeep = true;
	private static boolean playPromptVibrator = true;
	/**
	 * Keeps the camera previewing after ScanView.Stop.
	 */
	private static boolean alwaysPreview = false;
	private static int finderCrossColor = 0xFF00FF00;
	private static int finderViewMaskColor = 0x60000000;
	private static boolean showFinderCross = true;
	/**
	 * zbar scan-line spacing in pixels: X for the vertical lines, Y for the horizontal ones. 0
	 * turns that direction off.
	 */
	private static int x_Density = 1;
	private static int y_Density = 1;
	private static boolean zoomEnable = true;
	private static boolean focusEnable = true;
	// 0 保持摄像头预览尺寸, 1 最后一个支持的尺寸, 2 第一个支持的尺寸
	private static int previewSizeMode = 0;

	public static ArrayList<CodeType> getAllCodeType() {
		return codeTypeList;
	}

	/**
	 * Enables or disables every code type at once.
	 */
	public static void setCodeTypeEnable(boolean enable) {
		for (CodeType codeType : codeTypeList) {
			codeType.setEnable(enable);
		}
	}

	public static void setCodeTypeEnable(int codeTypeID, boolean enable) {
		for (CodeType codeType : codeTypeList) {
			if (codeType.getCodeTypeID() == codeTypeID) {
				codeType.setEnable(enable);
			}
		}
	}

	public static String getCodeTypeName(int codeTypeID) {
		switch (codeTypeID) {
		case Symbol.EAN13:
			return "EAN-13";
		case Symbol.CODE128:
			return "CODE-128";
		default:
			return "UNKNOWN";
		}
	}

	public static int getFinderViewMode() {
		return finderViewMode;
	}

	public static void setFinderViewMode(int mode) {
		finderViewMode = mode;
	}

	public static boolean getOpenTorch() {
		return openTorch;
	}

	public static void setOpenTorch(boolean open) {
		openTorch = open;
	}

	public static int getQuality() {
		return quality;
	}

	public static void setQuality(int value) {
		quality = value;
	}

	public static int getFocusTime() {
		return focusTime;
	}

	public static void setFocusTime(int millisecond) {
		focusTime = millisecond;
	}

	public static boolean getAsyncDecode() {
		return asyncDecode;
	}

	public static void setAsyncDecode(boolean async) {
		asyncDecode = async;
	}

	public static boolean getPlayPromptBeep() {
		return playPromptBeep;
	}

	public static void setPlayPromptBeep(boolean play) {
		playPromptBeep = play;
	}

	public static boolean getPlayPromptVibrator() {
		return playPromptVibrator;
	}

	public static void setPlayPromptVibrator(boolean play) {
		playPromptVibrator = play;
	}

	public static boolean getAlwaysPreview() {
		return alwaysPreview;
	}

	public static int getFinderCrossColor() {
		return finderCrossColor;
	}

	public static int getFinderViewMaskColor() {
		return finderViewMaskColor;
	}

	public static boolean getShowFinderCross() {
		return showFinderCross;
	}

	public static int getX_Density() {
		return x_Density;
	}

	public static int getY_Density() {
		return y_Density;
	}

	public static boolean getZoomEnable() {
		return zoomEnable;
	}

	public static boolean getFocusEnable() {
		return focusEnable;
	}

	public static int getPreviewSizeMode() {
		return previewSizeMode;
	}
}
