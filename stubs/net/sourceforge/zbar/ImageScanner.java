/*
 * Stand-in replacement of zbar's Java API (net.sourceforge.zbar), decoding with ZXing
 * (com.google.zxing:core) instead of the native zbar library. Only the members the app calls.
 */
package net.sourceforge.zbar;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.OneDReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Scans a frame the way zbar does: horizontal scan lines every Y_DENSITY rows and vertical ones
 * every X_DENSITY columns of the crop rectangle, each read in both directions, with a ZXing row
 * decoder for each enabled symbology. A code read on several lines is one Symbol whose quality
 * is the number of those lines.
 */
public class ImageScanner {
    /** The row decoders of the symbologies this stand-in reads, by zbar symbol type. */
    private final Map<Integer, OneDReader> readers = new LinkedHashMap<Integer, OneDReader>();
    private final Set<Integer> enabled = new HashSet<Integer>();
    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
        readers.put(Symbol.EAN13, new EAN13Reader());
        readers.put(Symbol.CODE128, new Code128Reader());
        // As in zbar, the symbologies start enabled.
        enabled.addAll(readers.keySet());
    }

    /**
     * ENABLE switches one symbology, or all with Symbol.NONE; X_DENSITY and Y_DENSITY set the
     * scan-line spacing for every symbology.
     */
    public synchronized void setConfig(int symbol, int config, int value) {
        if (config == Config.ENABLE) {
            Collection<Integer> types = (symbol == Symbol.NONE) ? readers.keySet() : Collections.singleton(symbol);
            for (Integer type : types) {
                if (value != 0) {
                    enabled.add(type);
                } else {
                    enabled.remove(type);
                }
            }
        } else if (config == Config.X_DENSITY) {
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        }
    }

    /**
     * Returns the number of codes found, or -1 (as zbar) for a format other than 8-bit
     * luminance.
     */
    public synchronized int scanImage(Image image) {
        results = new SymbolSet(new ArrayList<Symbol>());
        if (!"Y800".equals(image.format) && !"GREY".equals(image.format)) {
            return -1;
        }
        Map<String, Symbol> found = new LinkedHashMap<String, Symbol>();
        int w = image.cropWidth;
        int h = image.cropHeight;
        if (w > 0 && h > 0) {
            if (yDensity > 0) {
                LuminanceSource rows = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                        image.cropX, image.cropY, w, h, false);
                scanLines(rows, yDensity, false, image, found);
            }
            if (xDensity > 0) {
                // The crop turned on its side, so each of its columns is read as a row.
                byte[] turned = new byte[w * h];
                for (int y = 0; y < h; y++) {
                    int from = (image.cropY + y) * image.width + image.cropX;
                    for (int x = 0; x < w; x++) {
                        turned[x * h + y] = image.data[from + x];
                    }
                }
                LuminanceSource columns = new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false);
                scanLines(columns, xDensity, true, image, found);
            }
        }
        results = new SymbolSet(new ArrayList<Symbol>(found.values()));
        return found.size();
    }

    public synchronized SymbolSet getResults() {
        return results;
    }

    /**
     * Reads every density-th row of source with each enabled decoder, forwards and backwards.
     * For the turned crop (columns) a row is an image column and positions along it are y.
     */
    private void scanLines(LuminanceSource source, int density, boolean columns, Image image,
                           Map<String, Symbol> found) {
        GlobalHistogramBinarizer binarizer = new GlobalHistogramBinarizer(source);
        int length = source.getWidth();
        BitArray row = null;
        // Like zbar, the lines are centred: the first one sits half the spare spacing in.
        for (int line = ((source.getHeight() - 1) % density + 1) / 2; line < source.getHeight(); line += density) {
            try {
                row = binarizer.getBlackRow(line, row);
            } catch (ReaderException ex) {
                // No usable contrast on this line.
                continue;
            }
            for (Map.Entry<Integer, OneDReader> entry : readers.entrySet()) {
                if (!enabled.contains(entry.getKey())) {
                    continue;
                }
                boolean reversed = false;
                Result result = decodeLine(entry.getValue(), line, row);
                if (result == null) {
                    row.reverse();
                    result = decodeLine(entry.getValue(), line, row);
                    row.reverse();
                    reversed = true;
                }
                if (result == null || result.getResultPoints() == null || result.getResultPoints().length == 0) {
                    continue;
                }
                int from = Integer.MAX_VALUE;
                int to = Integer.MIN_VALUE;
                for (ResultPoint point : result.getResultPoints()) {
                    int pos = (int) point.getX();
                    if (reversed) {
                        pos = length - 1 - pos;
                    }
                    from = Math.min(from, pos);
                    to = Math.max(to, pos);
                }
                String key = entry.getKey() + ":" + result.getText();
                Symbol symbol = found.get(key);
                if (symbol == null) {
                    symbol = new Symbol(entry.getKey(), result.getText());
                    found.put(key, symbol);
                }
                if (columns) {
                    symbol.addRead(image.cropX + line, image.cropY + from, image.cropX + line, image.cropY + to);
                } else {
                    symbol.addRead(image.cropX + from, image.cropY + line, image.cropX + to, image.cropY + line);
                }
            }
        }
    }

    private static Result decodeLine(OneDReader reader, int line, BitArray row) {
        try {
            return reader.decodeRow(line, row, null);
        } catch (ReaderException ex) {
            return null;
        }
    }
}
