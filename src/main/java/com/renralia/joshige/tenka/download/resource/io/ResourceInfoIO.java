/*
 * Keeps the path=version record in a Properties object that is read lazily from the management
 * file, and resolves where each downloaded file lives. getVersion and put go through the in-memory
 * copy, and put rewrites the whole file on each call. remove drops the copy so that the next call
 * reads the file again, and removeAll deletes both the files and the record. The public methods
 * that touch the record are synchronized on the class, which also covers the private getInfo they
 * call.
 */
package com.renralia.joshige.tenka.download.resource.io;

import com.renralia.joshige.tenka.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Reads and writes the management file of the downloaded resources.
 *
 * The downloaded files live under files/resources/ (the path on the resource host below it); the
 * management file files/resource_info.properties records path=version for each of them.
 */
public class ResourceInfoIO {
    private static final String FOLDER_NAME = "resources";
    private static final String FILE_NAME = "resource_info.properties";

    /**
     * The management file as read into memory; null until it is needed.
     */
    private static Properties info;

    public static File getFolder() {
        return new File(App.getInstance().getFilesDir(), FOLDER_NAME);
    }

    /**
     * The path may contain folders; it is resolved below the resources folder.
     */
    public static File getFile(String path) {
        return new File(getFolder(), path);
    }

    private static File getInfoFile() {
        return new File(App.getInstance().getFilesDir(), FILE_NAME);
    }

    /**
     * Reads the file only on first use, or on first use after remove or removeAll. When no
     * management file exists, the record starts empty and every path reads as unrecorded.
     */
    private static Properties getInfo() throws IOException {
        if (info == null) {
            info = new Properties();
            File file = getInfoFile();
            if (file.isFile()) {
                FileInputStream in = new FileInputStream(file);
                try {
                    info.load(in);
                } finally {
                    in.close();
                }
            }
        }
        return info;
    }

    /**
     * The recorded version of path, or -1 when no file is recorded.
     */
    public static synchronized long getVersion(String path) throws IOException {
        String version = getInfo().getProperty(path);
        // A stored value that is not a number makes Long.parseLong throw NumberFormatException.
        return version == null ? -1 : Long.parseLong(version);
    }

    public static synchronized void put(String path, long version) throws IOException {
        // The entry goes into memory first, and then the whole record is written out over the
        // previous file.
        getInfo().setProperty(path, String.valueOf(version));
        FileOutputStream out = new FileOutputStream(getInfoFile());
        try {
            info.store(out, null);
        } finally {
            out.close();
        }
    }

    /**
     * Lets go of the record in memory (the app leaves the foreground); the next use reads the
     * management file again.
     */
    public static synchronized void remove() {
        info = null;
    }

    /**
     * Deletes the downloaded files and their record.
     */
    public static synchronized void removeAll() {
        // The files go first, then the record. Clearing info makes the next getVersion start from
        // an empty record, because the file is gone.
        delete(getFolder());
        getInfoFile().delete();
        info = null;
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because a folder can only be deleted once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
