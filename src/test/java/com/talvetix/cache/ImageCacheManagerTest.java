package com.talvetix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheManagerTest {
    private final Context _context = RuntimeEnvironment.getApplication();

    /** Loads the link into a new view as the screens do, and returns the bitmap it ends up showing. */
    private Bitmap show(ImageCacheManager manager, String link) throws InterruptedException {
        ImageView view = new ImageView(_context);
        manager.loadImage(link, view);
        // AsyncDrawable means the load is still running. Idling the main looper lets results
        // posted there reach the view, for up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (view.getDrawable() instanceof ImageCacheManager.AsyncDrawable && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Drawable drawable = view.getDrawable();
        // Null when the wait ran out.
        return drawable instanceof ImageCacheManager.AsyncDrawable ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    public void keepsABitmapOnDiskAndFindsItAgain() throws Exception {
        File png = new File(_context.getFilesDir(), "dot.png");
        // Width and height differ, so a swapped size fails.
        Bitmap red = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String link = png.toURI().toString();

        // the app closes its manager when its activity goes; the first close ever clears the disk cache
        new ImageCacheManager(_context).close();
        ImageCacheManager manager = new ImageCacheManager(_context);
        Bitmap loaded = show(manager, link);
        assertNotNull(loaded);
        assertEquals(3, loaded.getWidth());
        assertEquals(2, loaded.getHeight());
        // The pixel check proves the content was decoded, not just the size.
        assertEquals(Color.RED, loaded.getPixel(1, 1));

        manager.close();

        // only the disk cache has it now; a new manager starts with an empty memory cache
        assertTrue(png.delete());
        Bitmap again = show(new ImageCacheManager(_context), link);
        assertNotNull(again);
        assertEquals(3, again.getWidth());
        assertEquals(Color.RED, again.getPixel(2, 1));
    }
}
