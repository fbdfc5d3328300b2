/*
 * Launches one activity of the app for a manual look rather than for assertions. The activity
 * class is looked up by its simple name in this package; for MainActivity the run waits until the
 * fan has cards. The main looper is then idled a hundred times with short sleeps so that work
 * started off the main thread can post its results. Afterwards it walks the visible view tree
 * printing each non-empty text on one line, prints the fan's cards, and draws the decor view into
 * a bitmap saved as PNG; native graphics mode makes that drawing real.
 */
package com.meldenex.coloreal.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.meldenex.coloreal.R;
import com.meldenex.coloreal.android.views.FanAdapter;
import com.meldenex.common.model.ColourCard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its Android host (Robolectric) against the API server stand-in: builds the
 * activity named by -Dactivity (MainActivity by default) with the real App, lets the first
 * download finish, prints the texts the screen shows and saves a screenshot to target/NAME.png.
 * Run it with: mvn -B -ntp test -Dtest=Launch [-Dactivity=SettingsActivity]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Rule
    public ApiServerRule server = new ApiServerRule();

    @Test
    public void launch() throws Exception {
        // The property gives a simple class name; anything outside this package fails in
        // Class.forName.
        String name = System.getProperty("activity", "MainActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        // setup takes the activity through create, start and resume, so layout and the first
        // download have begun.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        if (activity instanceof MainActivity) {
            RecyclerView fan = activity.findViewById(R.id.fan_view);
            // Only the main screen's fan is waited for; other activities go straight to the idle
            // loop.
            ApiServerRule.await(() -> fan.getAdapter().getItemCount() > 0);
        }
        // Cards and pictures load off the main thread.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        print(root);
        if (activity instanceof MainActivity) {
            RecyclerView fan = activity.findViewById(R.id.fan_view);
            for (ColourCard foil : ((FanAdapter) fan.getAdapter()).getColourCards())
                System.out.println("fan card: " + foil.name + " " + foil.code);
        }
        // The bitmap takes the decor view's laid-out size, so the screenshot matches the screen as
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality argument, as it is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    /**
     * Prints texts depth first in child order; an invisible or gone view hides its whole subtree,
     * and newlines become spaces so each text stays on one line.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText().toString().replace('\n', ' '));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
