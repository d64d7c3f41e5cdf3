/*
 * Resolves a screen class by the name in the "screen" system property inside this package, opens
 * it through ScreenHarness and prints its title, each list row's title and description, and a
 * player line. An unknown name throws ClassNotFoundException, and a class that is not an Activity
 * throws ClassCastException from asSubclass.
 */
package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: opens one screen (-Dscreen=Audio370252; Audio370251 by default) under
 * Robolectric and prints what it shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws ClassNotFoundException {
        String name = System.getProperty("screen", "Audio370251");
        Class<? extends Activity> cls = Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        ScreenHarness<? extends Activity> h = new ScreenHarness<>(cls);
        System.out.println("Screen: " + h.screen.getTitle());
        RecyclerView list = h.list();
        // Only the rows laid out as children are printed, which may be fewer than the adapter
        // holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            TextView description = list.getChildAt(i).findViewById(R.id.row_description);
            System.out.println("  " + (i + 1) + ". " + title.getText() + " - " + description.getText());
        }
        // The pause control being shown is printed as playing.
        System.out.println("Player: \"" + h.text(R.id.track_title) + "\" " + h.text(R.id.time_current) + " / "
                + h.text(R.id.time_total) + (h.shown(R.id.pause) ? " [playing]" : " [stopped]"));
    }
}
