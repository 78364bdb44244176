/*
 * Drives the whole app under Robolectric. It starts the content server once per process and wipes
 * static and App state before each start. It launches LauncherActivity and hands on to the
 * TabContainerActivity it opens. It also provides looper polling and checks on the analytics log.
 * startApp stores the controller that restoreTabs uses, so restoreTabs must come after startApp.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.services.AudioPlayerService;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.altero.stubs.ContentServer;
import com.altero.stubs.store.AppStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Starts the app the way the host does and waits for what its threads do.
 */
public class AppTestSupport {
    /**
     * Null until startContentServer runs, and null again after stopContentServer. Being static, it
     * keeps one server across all the tests in the process.
     */
    public static ContentServer contentServer;

    /** The content stand-in on localhost:443, as bundle 0's live_domain names it. */
    public static void startContentServer() {
        // Only the first call starts a server; later calls reuse it. Checked exceptions are
        // rethrown unchecked, so callers such as onCreate need not declare them.
        if (contentServer == null) {
            try {
                contentServer = new ContentServer(443, new File("stubs/content"), new File("target/stub-server/server.jks")).start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void stopContentServer() {
        // Must follow startContentServer; with no server running, contentServer is null here.
        contentServer.stop();
        contentServer = null;
    }

    /**
     * The App singleton and the screens' static state outlive a test in Robolectric's reused
     * sandbox, so they are cleared before each start, as are the store's purchases.
     */
    public static void resetApp() {
        for (Class<?> owner : new Class<?>[] {App.class, TabContainerActivity.class, LauncherActivity.class, AudioPlayerService.class}) {
            try {
                for (Field field : owner.getDeclaredFields()) {
                    boolean isStatic = Modifier.isStatic(field.getModifiers());
                    // Final fields are left alone. In the screen and service classes only static
                    // fields are reset, while in App its instance fields are reset too.
                    if (Modifier.isFinal(field.getModifiers()) || !isStatic && owner != App.class) continue;
                    field.setAccessible(true);
                    // Static fields are set with a null target, and App's instance fields are set
                    // on the App.INSTANCE singleton.
                    Object target = isStatic ? null : App.INSTANCE;
                    // Each field goes back to a blank value by type: booleans to false, ArrayList
                    // fields to a new empty list, and everything else to null.
                    if (field.getType() == boolean.class) field.setBoolean(target, false);
                    else if (field.getType() == ArrayList.class) field.set(target, new ArrayList<>());
                    else field.set(target, null);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // Store purchases live outside these fields, so they are cleared separately.
        AppStore.google.clearPurchases();
        // The in-app broadcasts too, so that screens of an earlier test hear none of this one's.
        try {
            // LocalBroadcastManager keeps its singleton in the private static field mInstance.
            // Setting it to null makes the next getInstance build a fresh manager with no
            // receivers registered.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the app again in the same process, as after a restart. */
    public static void restartApp() {
        android.content.Context context = App.getContext();
        // The context is read before resetApp, which nulls App's fields and can drop it.
        resetApp();
        // init is called directly on the singleton, with the file provider authority built from
        // the package name.
        App.INSTANCE.init(context, context.getPackageName() + ".fileprovider");
    }

    /** Whether the analytics log (AnalyticsLog) has the event, with each of the given texts. */
    public static boolean tracked(String event, String... with) {
        // Reads only messages logged under the PugpigBolt tag. The message must start with
        // "Analytics event ", then the name, then a space, so "open" does not match "opened".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PugpigBolt")) {
            boolean all = item.msg.startsWith("Analytics event " + event + " ");
            // Every given text must appear in the message; with none given, the event name alone
            // decides.
            for (String text : with) all &= item.msg.contains(text);
            if (all) return true;
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time. Each round idles the looper, tests the condition and
        // then sleeps 20 ms so that background threads can progress. A condition that first holds
        // on the round that passes the deadline still succeeds, because it is tested before the
        // assertion.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs everything posted to the main thread so far, including results posted there by
            // background threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The screen that startApp reached, to take it to the background and back. */
    public static ActivityController<TabContainerActivity> tabs;

    /** LauncherActivity until the app is ready, then the TabContainerActivity it opens. */
    public static TabContainerActivity startApp() throws Exception {
        // setup runs the launcher through create, start and resume at once, so its startup work
        // begins before waiting.
        ActivityController<LauncherActivity> launcherController = Robolectric.buildActivity(LauncherActivity.class).setup();
        final LauncherActivity launcher = launcherController.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: App reports ready, and the launcher is finishing.
                return App.isReady() && launcher.isFinishing();
            }
        });
        // Robolectric records the started intent instead of launching it. The next screen is
        // therefore built by hand from that same intent, extras included.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().equals(TabContainerActivity.class.getName()));
        // As on a device, the launcher stops once the next screen has started.
        tabs = Robolectric.buildActivity(TabContainerActivity.class, next).setup();
        launcherController.pause().stop().destroy();
        return tabs.get();
    }

    /** The screen built again from its saved state, as after a rotation, once started. */
    public static TabContainerActivity restoreTabs() {
        Bundle state = new Bundle();
        tabs.pause().stop().saveInstanceState(state).destroy();
        // The rebuilt screen is created from the saved bundle and the same intent, then started
        // but not resumed. tabs still points at the destroyed controller afterwards.
        return Robolectric.buildActivity(TabContainerActivity.class, tabs.getIntent()).create(state).start().get();
    }
}
