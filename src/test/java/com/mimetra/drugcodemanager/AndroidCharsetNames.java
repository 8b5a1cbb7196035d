package com.mimetra.drugcodemanager;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;

/**
 * The host's part: Android looks charset names up through ICU, which ignores '-' and '_' in them,
 * so the "utf_8" that FileHelper.writeContentToFile is given names UTF-8 on a device. The JVM
 * under the tests knows no such alias; this provider (META-INF/services) adds that one name.
 */
public class AndroidCharsetNames extends CharsetProvider {
    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String charsetName) {
        return charsetName.equalsIgnoreCase("utf_8") ? StandardCharsets.UTF_8 : null;
    }
}
