/*
 * Stand-in replacement of zbar's Java API (net.sourceforge.zbar), decoding with ZXing
 * (com.google.zxing:core) instead of the native zbar library. Only the members the app calls,
 * with zbar's numeric values.
 */
package net.sourceforge.zbar;

/**
 * Configuration keys for ImageScanner.setConfig.
 */
public class Config {
    /** Turns a symbology on (value 1) or off (value 0). */
    public static final int ENABLE = 0;
    /** Spacing in pixels of the vertical scan lines; 0 turns them off. */
    public static final int X_DENSITY = 0x100;
    /** Spacing in pixels of the horizontal scan lines; 0 turns them off. */
    public static final int Y_DENSITY = 0x101;
}
