/*
 * Listener contract whose implementers receive a scanned code string and return a boolean.
 */
package com.mimetra.scannerfactory;

import java.util.EventListener;

public interface ScannerDeviceListener extends EventListener {

	public boolean ScanCode(String code);

}
