/*
 * Stand-in replacement of zbar's Java API (net.sourceforge.zbar), decoding with ZXing
 * (com.google.zxing:core) instead of the native zbar library. Only the members the app calls.
 */
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

/**
 * The codes one ImageScanner.scanImage found.
 */
public class SymbolSet implements Iterable<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
