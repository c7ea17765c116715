/*
 * Opens the app's first screen in Robolectric and reports it. The package's launch intent names
 * the activity, which is built; if it starts another screen at once, that screen is built instead.
 * The visible texts are printed depth-first, and the decor view is drawn at 1080x1920 into a PNG.
 * A launcher class that can't be loaded ends the run with a note instead of a failure.
 */
package com.allevel.tembanking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, its host here: the launcher activity of the manifest is
 * created, the texts on screen are printed and a PNG screenshot is saved (target/screenshot.png).
 * Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher;
        try {
            // Loading by name means an absent launcher class surfaces here as
            // ClassNotFoundException, which is caught below.
            launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The launcher " + launch.getComponent().getClassName() + " does not compile yet.");
            return;
        }
        // setup() drives create, start and resume and makes the window visible, so the views exist
        // before they are read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The launcher may open the next screen at once (the intro on a first start): show that one.
        Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        // Only one hop is followed; a screen started in turn by this second activity is not shown.
        if (started != null && started.getComponent() != null) {
            activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root);
        // draw needs a measured and laid-out tree; EXACTLY specs give it the bitmap's own
        // 1080x1920, so the whole screen lands in the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if target/ is missing under the working directory; the stream is
        // closed either way.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with all its children, even visible ones.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
