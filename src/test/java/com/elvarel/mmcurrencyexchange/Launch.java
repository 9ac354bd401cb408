/*
 * Builds MainActivity and polls for up to about five seconds until HomeFragment has stored rates.
 * It then walks the window's view tree depth first, printing each shown TextView, buttons
 * included, with its enabled state. If no rates arrive, the loop simply ends and the screen is
 * printed as it stands.
 */
package com.elvarel.mmcurrencyexchange;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvarel.mmcurrencyexchange.ui.home.HomeFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric and prints its home screen; stubs/start runs it by name. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws InterruptedException {
        Robolectric.setupContentProvider(PicassoProvider.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 500 && HomeFragment.currencyModels.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println(((TextView) view).getText() + (view.isEnabled() ? " (enabled)" : " (disabled)"));
        }
        // The loop condition also ends the loop at once for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
