/*
 * Test helper that polls a condition while draining the Robolectric main looper, so results posted
 * from background threads are handled between checks.
 */
package com.renralia.joshige.tenka;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Waits for work on other threads (the stand-in server, AsyncTask pools) in the tests.
 */
public final class Await {
    private Await() {
    }

    /**
     * Runs the main looper until the condition holds; fails after five seconds.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Results posted from other threads wait in the main looper until it is idled here, so
            // the condition could never see them otherwise.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that becomes true on the
            // last poll still passes. With 20 ms sleeps, five seconds allows roughly 250 polls.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
