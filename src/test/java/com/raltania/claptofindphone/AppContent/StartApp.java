/*
 * Starts whatever activity the manifest names as launcher, as a home screen would, and prints what
 * the first screen shows. It prints the on/off text, each check box with its state and whether it
 * is visible, and the clap sensitivity label. StarterTest reuses launch() to open the app.
 */
package com.raltania.claptofindphone.AppContent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raltania.claptofindphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does, under Robolectric, and prints what its screen shows:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Resolves the MAIN/LAUNCHER activity from the manifest and starts it. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the resolved launch intent, so the test follows the manifest rather
        // than naming an activity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println(screen.getClass().getSimpleName() + " shows:");
        System.out.println("  On/Off: " + ((TextView) screen.findViewById(R.id.tvonoff)).getText());
        for (int id : new int[]{R.id.radioButton1, R.id.radioButton2, R.id.radioButton3}) {
            CheckBox box = screen.findViewById(id);
            // INVISIBLE and GONE both print as hidden.
            System.out.println("  [" + (box.isChecked() ? "x" : " ") + "] " + box.getText()
                    + (box.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        System.out.println("  Clap sensitivity: "
                + ((TextView) screen.findViewById(R.id.clapsinfo)).getText());
    }
}
