/*
 * Compares a DLSetting's version with the version recorded in the management file. When the
 * setting's version is newer, it fetches the file, writes it under the resources folder and then
 * records the new version.
 */
package com.renralia.joshige.tenka.download;

import com.renralia.joshige.tenka.download.resource.io.ResourceInfoIO;
import com.renralia.joshige.tenka.task.LoadFileTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Downloads one file when the management file records none or an older version.
 */
public class ResourceDownloader {
    private final DLSetting setting;

    public ResourceDownloader(DLSetting setting) {
        this.setting = setting;
    }

    /**
     * Runs off the main thread. A failed download throws and leaves the record as it was.
     */
    public void downloadIfNeededAfterCheckManagementFile() throws Exception {
        String path = setting.getPath();
        // A path with no record reads as -1, so any version of 0 or more downloads. With 3
        // recorded, a setting of 3 skips the download and a setting of 4 runs it.
        if (ResourceInfoIO.getVersion(path) >= setting.getVersion()) {
            return;
        }

        byte[] data = LoadFileTask.load(LoadFileTask.getUrl(path));
        File file = ResourceInfoIO.getFile(path);
        // Creates the folders of a nested path such as a/b/c.png before the file is opened.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // The version is recorded only after the write has closed without an exception.
        ResourceInfoIO.put(path, setting.getVersion());
    }
}
