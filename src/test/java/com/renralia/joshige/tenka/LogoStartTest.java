/*
 * Starts LogoActivity with a StandInServer serving from a fresh temporary directory. After running
 * the main looper for four seconds of its clock, it checks that AttentionActivity is the screen
 * started next.
 */
package com.renralia.joshige.tenka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/**
 * The start: the launcher screen runs against the stand-in server and goes on to the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoStartTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown, so every test begins with an empty file
        // directory.
        server = StandInServer.start(Files.createTempDirectory("files").toFile());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logoGoesOnToTheNextScreen() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Runs main-looper work due within four seconds of the clock, so any timed step the logo
        // posts has fired before the started screen is read.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent next = shadowOf(logo).getNextStartedActivity();
        assertNotNull("the logo started no screen", next);
        System.out.println("Screen after the logo: " + next.getComponent().getShortClassName());
        // No permissions are granted here, and Robolectric grants none by default, so
        // AttentionActivity comes next. PermissionFlowTest covers the granted case.
        assertEquals(".AttentionActivity", next.getComponent().getShortClassName());
    }
}
