package com.mimetra.gicomscanview;

import java.util.EventListener;

import net.sourceforge.zbar.Symbol;

/**
 * Variant that receives the whole ZBar Symbol instead of text.
 */
public interface ScanListenerEx extends EventListener {
	/**
	 * 扫描回调
	 * @param sym
	 * @return boolean true 继续扫码 false 停止扫码
	 */
	boolean ScanCode(Symbol sym);
}
