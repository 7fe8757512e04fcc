package com.quaririx.radio.fm;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as the host: StartActivity is created,
 * started, resumed, made visible and given window focus, then the start screen's texts and
 * buttons are printed. Outside the default test run: mvn -q test -Dtest=StartLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() {
        // setup() takes the activity through visible but gives no window focus, hence the extra
        // step.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().windowFocusChanged(true).get();
        System.out.println("== " + start.getTitle() + ": start screen ==");
        print(start.getWindow().getDecorView());
    }

    static void print(View view) {
        // A hidden view's children are skipped with it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and check boxes are TextViews too; views with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
