package com.renralia.joshige.tenka.download.resource.io;

/**
 * Reads and writes the management file of the downloaded resources.
 */
public class ResourceInfoIO {
    public static void remove() {
    }

    public static void removeAll() {
    }
}
