/*
 * Follows the app's own start chain from the launcher intent. Each screen is built with the intent
 * that started it, then the clock is advanced so posted and delayed work runs. The loop stops when
 * a screen starts nothing more, and the last screen's visible texts are printed.
 */
package com.raltatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host (Robolectric stands for the device) as the launcher does, follows the
 * screens it opens by itself and prints the texts of the screen it reaches. Run it with
 * mvn test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.raltatro");
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().get();
            System.out.println("started " + screen.getSimpleName());
            // Ten seconds of looper time lets screens that start another after a delay be followed
            // too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            // Null once the screen has started nothing, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("screen reached: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Only shown, non-empty TextViews are printed, buttons and edit fields included since they
        // extend TextView; groups are walked depth first in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
