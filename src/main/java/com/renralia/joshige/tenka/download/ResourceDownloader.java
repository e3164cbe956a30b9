package com.renralia.joshige.tenka.download;

/**
 * Downloads one file when the management file records none or an older version.
 */
public class ResourceDownloader {
    private final DLSetting setting;

    public ResourceDownloader(DLSetting setting) {
        this.setting = setting;
    }

    public void downloadIfNeededAfterCheckManagementFile() throws Exception {
    }
}
