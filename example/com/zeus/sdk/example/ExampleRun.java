/*
 * Builds ExampleActivity under Robolectric and runs its posted work for three seconds. It then
 * prints the text of every visible TextView in every open window, so banner hosts in windows of
 * their own are found the same way as views in the content view.
 */
package com.zeus.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Runs ExampleActivity under Robolectric and prints the ads that show. Surefire's default
 * includes leave it out of "mvn -B test"; run it with "mvn -B test -Dtest=ExampleRun".
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() {
        // Sends android.util.Log output, including the activity's ad event lines, to stdout.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The banner check that onCreate posts fires at three seconds, so it runs before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View decor = activity.getWindow().getDecorView();
        // The activity's own window is walked from its content view, past the title bar.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            printShown(window == decor ? activity.findViewById(android.R.id.content) : window);
        }
    }

    /**
     * An invisible view hides its whole subtree, and only TextViews print.
     */
    private static void printShown(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("shown: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printShown(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
