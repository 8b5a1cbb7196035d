/*
 * Stand-in replacement of zbar's Java API (net.sourceforge.zbar), decoding with ZXing
 * (com.google.zxing:core) instead of the native zbar library. Only the members the app calls.
 */
package net.sourceforge.zbar;

/**
 * A frame to scan: its size, its format ("Y800"/"GREY": 8-bit luminance, so a camera preview
 * buffer whose luminance plane comes first can be given as is) and the crop rectangle that
 * ImageScanner reads.
 */
public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;
    int cropX;
    int cropY;
    int cropWidth;
    int cropHeight;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
        // Like zbar, a new image is cropped to its full size.
        this.cropX = 0;
        this.cropY = 0;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Like zbar, a rectangle reaching past the image is cut at its edge.
     */
    public void setCrop(int x, int y, int width, int height) {
        cropX = Math.min(x, this.width);
        cropY = Math.min(y, this.height);
        cropWidth = Math.min(width, this.width - cropX);
        cropHeight = Math.min(height, this.height - cropY);
    }
}
