/*
 * Runs the app under Robolectric on a fixed phone-sized screen and reports its first screen.
 * AppTestSupport.startApp drives the launch and hands back the TabContainerActivity. The test
 * prints the activity's title and the titles of both tab bars. It then draws the whole window into
 * a PNG file.
 */
package com.altero.pugpigbolt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpigbolt.ui.TabContainerActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: runs the app from LauncherActivity to its first screen, prints what
 * that screen shows and writes it to target/screenshot.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppRun {
    @Test
    public void run() throws Exception {
        // Blocks until the launcher has finished and the tab screen has been created and resumed.
        TabContainerActivity activity = AppTestSupport.startApp();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        System.out.println("Tabs: " + titles((TabLayout) activity.findViewById(R.id.tabs)));
        System.out.println("Feeds: " + titles((TabLayout) activity.findViewById(R.id.tabbar)));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the w411dp-h731dp qualifier
        // fixes. NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream output = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static String titles(TabLayout tabs) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            // A tab with a custom TextView holds its title in that view, so the view's text is
            // used before the tab's own getText.
            CharSequence text = tab.getCustomView() instanceof TextView ? ((TextView) tab.getCustomView()).getText() : tab.getText();
            // Joins the titles with commas and marks the selected one, for example "News
            // (selected), Sport".
            titles.append(i > 0 ? ", " : "").append(text).append(tab.isSelected() ? " (selected)" : "");
        }
        return titles.toString();
    }
}
