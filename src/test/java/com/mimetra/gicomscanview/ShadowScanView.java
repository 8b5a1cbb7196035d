package com.mimetra.gicomscanview;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for ScanView on the JVM: a device loads zbar's native libiconv.so when the
 * class is first used; the host has no such library and needs none (zbar is replaced on ZXing),
 * so only that static load is left out. Everything else runs as written. Tests that show a
 * screen holding a ScanView use it with
 * {@code @Config(instrumentedPackages = "com.mimetra.gicomscanview", shadows = ShadowScanView.class)}.
 */
@Implements(value = ScanView.class, isInAndroidSdk = false)
public class ShadowScanView extends ShadowViewGroup {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
