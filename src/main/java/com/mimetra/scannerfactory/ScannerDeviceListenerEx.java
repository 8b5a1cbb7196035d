/*
 * Listener contract receiving a scanned code plus its code type and module type, returning a
 * boolean.
 */
package com.mimetra.scannerfactory;

import java.util.EventListener;

public interface ScannerDeviceListenerEx extends EventListener {
	public boolean ScanCode(String code, String codeType, int moduleType);

}
