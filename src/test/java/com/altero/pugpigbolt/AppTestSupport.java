package com.altero.pugpigbolt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;

import com.altero.stubs.ContentServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Starts the app the way the host does and waits for what its threads do.
 */
public class AppTestSupport {
    public static ContentServer contentServer;

    /** The content stand-in on localhost:443, as bundle 0's live_domain names it. */
    public static void startContentServer() {
        if (contentServer == null) {
            try {
                contentServer = new ContentServer(443, new File("stubs/content"), new File("target/stub-server/server.jks")).start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void stopContentServer() {
        contentServer.stop();
        contentServer = null;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** LauncherActivity until the app is ready, then the TabContainerActivity it opens. */
    public static TabContainerActivity startApp() throws Exception {
        final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return App.isReady() && launcher.isFinishing();
            }
        });
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(TabContainerActivity.class.getName()));
        return Robolectric.buildActivity(TabContainerActivity.class, next).setup().get();
    }
}
