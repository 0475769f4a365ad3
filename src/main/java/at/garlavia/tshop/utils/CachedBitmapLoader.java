package at.garlavia.tshop.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dynatrace.android.callback.Callback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Provides a way to load Bitmaps (file or http) and caching them in an in-memory
 * static dictionary. This simple implementation allows to load images from filesystem and
 * web addresses.
 */
public class CachedBitmapLoader {

    // Used to cache all Bitmap Objects
    protected static final Dictionary<String, Bitmap> cachedBitmaps = new Hashtable<String, Bitmap>();

    /**
     * Loads a Bitmap from a file or http address or returns a cached version of an already loaded
     * file or http address.
     * @param context Used to access filesystem.
     * @param urlOrFilename File or http (https) address. If filename points to a file that does not
     * exists, null is returned.
     * @return Bitmap for filename or http address, null if the file does not exist.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static Bitmap loadBitmap(Context context, String urlOrFilename) {
        // Hashtable rejects null keys, so the key is checked before any cache lookup.
        if ((urlOrFilename == null) || (urlOrFilename.isEmpty())) {
            throw new IllegalArgumentException("url_or_filename must not be null or empty");
        }

        // Load bitmap from cache
        Bitmap result = cachedBitmaps.get(urlOrFilename);

        // Return if the bitmap already exists (cached).
        // Create and add to cache if not.
        if (result != null) {
            // Every caller gets the same cached Bitmap instance, so recycling or changing it
            // affects all later callers.
            return result;
        } else { // Create Bitmap and add it to the cache

            // Determine if this is a file or http address
            if (urlOrFilename.toLowerCase().trim().startsWith("http")) { // http or https address

                // Any exception here, such as a malformed URL, a timeout or an I/O error, leaves
                // result null. Failures are not cached, so the next call tries the download again.
                try {
                    URL url = new URL(urlOrFilename);

                    URLConnection con = url.openConnection();
                    Callback.openConnection(con);
                    // Both limits are in milliseconds. The read timeout applies to each read, so a
                    // slow body can take longer than 5 seconds in total.
                    con.setConnectTimeout(5000);
                    con.setReadTimeout(5000);

                    InputStream in = new BufferedInputStream(Callback.getInputStream(con));
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The whole body is buffered in memory before decoding. decodeByteArray
                    // returns null for data that is not an image.
                    byte[] buf = new byte[1024];
                    int n = 0;
                    while (-1 != (n = in.read(buf))) {
                        bos.write(buf, 0, n);
                    }
                    byte[] response = bos.toByteArray();

                    result = BitmapFactory.decodeByteArray(response, 0, response.length);
                    in.close();

                } catch (Exception e) {
                } // failures leave the result null

            } else { // filename

                try {
                    // The name is resolved against the app's private files directory, so "a/b.png"
                    // points into a subdirectory.
                    File f = new File(context.getFilesDir(), urlOrFilename);
                    FileInputStream fis = new FileInputStream(f);
                    result = BitmapFactory.decodeStream(fis);
                    fis.close();
                } catch (IOException e) {
                } // failures leave the result null
            }

            // Add new bitmap to cache (Hashtable does not accept null values)
            if (result != null) {
                // Nothing in this class removes entries, so each cached bitmap stays referenced
                // for as long as the class is loaded.
                cachedBitmaps.put(urlOrFilename, result);
            }
        }
        return result;
    }

    /**
     * Shows the placeholder at once and the loaded image once loadBitmap, run on its own thread,
     * has it. If nothing can be loaded the placeholder stays.
     * @param urlOrFilename File or http (https) address, as for loadBitmap.
     * @param placeholderResId Drawable shown while loading.
     * @param imageView The view to show the image in.
     */
    public void DisplayImage(final String urlOrFilename, int placeholderResId, final ImageView imageView) {
        imageView.setImageResource(placeholderResId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(imageView.getContext(), urlOrFilename);
                if (bitmap != null) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }, "DisplayImage").start();
    }
}
