package com.zaltator.plugins;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * DevicesManager writes to the fixed paths /sdcard/zbdevices/log and /sdcard/zbdevices/config.conf,
 * which under Robolectric are this machine's own paths. Before a test this rule sets aside a
 * config.conf that is already there (so the test starts without one); afterwards it removes the
 * config.conf the test wrote, puts the old one back and removes the directories the test created.
 */
public class SdcardFiles extends ExternalResource {
    private final File conf = new File(define.zbdevicesConf);
    private final List<File> created = new ArrayList<>();
    private byte[] oldConf;

    @Override
    protected void before() throws Throwable {
        for (File dir = new File(define.zbdevicesConfpath, "log"); dir != null; dir = dir.getParentFile()) {
            if (!dir.exists()) {
                created.add(dir);
            }
        }
        if (conf.exists()) {
            oldConf = Files.readAllBytes(conf.toPath());
            Files.delete(conf.toPath());
        }
    }

    @Override
    protected void after() {
        try {
            Files.deleteIfExists(conf.toPath());
            if (oldConf != null) {
                Files.write(conf.toPath(), oldConf);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (File dir : created) {
            dir.delete();
        }
    }
}
