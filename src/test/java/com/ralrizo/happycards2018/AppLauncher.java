/*
 * Prints the screen rather than asserting anything. The activity is built, then given about two
 * seconds for the background answers: 100 rounds of a 20 ms sleep, each followed by running the
 * main looper's queued messages. After that, the visible view tree is written to standard output.
 */
package com.ralrizo.happycards2018;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: builds MainActivity against the server that -Dhappycards.server names, lets the
 * answers arrive and prints what the screen shows. Run by name, see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100; i++) {
            // The sleep gives the request threads time to finish. idle() then delivers their
            // handler messages on the main looper, which does not run them by itself here.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(activity.findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // Hidden and gone views are skipped together with all their children. Text views print
        // their class, a disabled mark and their text, with each newline shown as " | ". Other
        // groups are only walked, one indent deeper per level.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (disabled)")
                    + ": " + ((TextView) view).getText().toString().replace("\n", " | ").replace("\r", ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
