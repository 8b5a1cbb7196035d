package com.mimetra.gicomscanview;

import java.util.EventListener;

/**
 * Implemented to receive each decoded code as text and type.
 */
public interface ScanListener extends EventListener {
	/**
	 * 扫描回调
	 * @return boolean true 继续扫码 false 停止扫码
	 * codeType 见CodeType
	 */
	boolean ScanCode(String code,int codeType);
}
