/*
 * An immutable pair of a resource path and its version. ResourceDownloader compares the version
 * with the recorded one to decide whether to fetch the file.
 */
package com.renralia.joshige.tenka.download;

/**
 * One file to download: its path on the resource host and its version.
 */
public class DLSetting {
    private final String path;
    private final long version;

    public DLSetting(String path, long version) {
        this.path = path;
        this.version = version;
    }

    public String getPath() {
        return path;
    }

    public long getVersion() {
        return version;
    }
}
