/*
 * Stand-in replacement of zbar's Java API (net.sourceforge.zbar), decoding with ZXing
 * (com.google.zxing:core) instead of the native zbar library. Only the members the app calls,
 * with zbar's symbol type numbers.
 */
package net.sourceforge.zbar;

/**
 * One decoded code. Its quality is, as in zbar, the number of scan lines of the frame that read
 * it; its bounds enclose every point where it was read, in frame coordinates.
 */
public class Symbol {
    /** No symbology; in ImageScanner.setConfig it stands for all of them. */
    public static final int NONE = 0;
    public static final int EAN13 = 13;
    public static final int CODE128 = 128;

    private final int type;
    private final String data;
    private int quality = 0;
    private int left;
    private int top;
    private int right;
    private int bottom;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Counts one more scan line that read this code, from (x0,y0) to (x1,y1) in the frame.
     */
    void addRead(int x0, int y0, int x1, int y1) {
        if (quality == 0) {
            left = x0;
            top = y0;
            right = x1;
            bottom = y1;
        } else {
            left = Math.min(left, x0);
            top = Math.min(top, y0);
            right = Math.max(right, x1);
            bottom = Math.max(bottom, y1);
        }
        quality++;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public int getQuality() {
        return quality;
    }

    /**
     * x, y, width and height of the region where the code was read.
     */
    public int[] getBounds() {
        return new int[]{left, top, right - left, bottom - top};
    }
}
