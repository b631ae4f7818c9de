/*
 * Runs the app for a person to look at rather than checking anything. The single method builds the
 * launcher activity, idles the main looper until the visible text stops changing, optionally
 * presses play and settles again, then sizes the decor view to 480 by 800, prints the collected
 * texts and draws the view into a PNG. settle polls visibleTexts, which walks the view tree depth
 * first and gathers the text of visible text views and web pages.
 */
package com.talvetix.entercomtemplate;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import standin.StandInWebEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README), not a test: Robolectric, the host, launches the manifest's launcher
 * activity, lets its loaders finish, prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Not attached to a window: the ticker's self-posting scroll would keep the looper busy.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume().get();
        View root = activity.getWindow().getDecorView();
        String screen = settle(root);
        // Boolean.getBoolean reads a system property, so this is true only when the JVM was
        // started with play set to true.
        if (Boolean.getBoolean("play")) {
            // -Dplay=true: press the player's play button, as the user would
            activity.findViewById(R.id.playerPlayButton).performClick();
            screen = settle(root);
        }
        // Without a window the decor view has no size, so it is measured and laid out here before
        // drawing; the printed text was gathered beforehand.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("---- screen ----");
        System.out.print(screen);
        System.out.println("----------------");
        // Math.max keeps the bitmap at least 1 by 1, since createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen written to " + out.getAbsolutePath());
    }

    /** Runs the main looper until the visible texts stay the same for two seconds (30 s at most). */
    static String settle(View root) throws InterruptedException {
        String last = null;
        long stableSince = System.currentTimeMillis();
        long end = stableSince + 30000;
        // Any change in the text restarts the two-second clock; after 30 seconds the latest text
        // is returned anyway.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = String.join("\n", visibleTexts(root)) + "\n";
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 2000) {
                break;
            }
            Thread.sleep(100);
        }
        return last;
    }

    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof WebView) {
            // A web view's page text comes from its shadow object, not from any child view.
            texts.add(((StandInWebEngine) Shadow.extract(view)).pageText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(visibleTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
