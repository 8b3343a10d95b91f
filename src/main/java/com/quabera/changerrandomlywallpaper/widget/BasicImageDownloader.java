/*
 * Fetches an image over HTTP on a new thread, buffers the whole body in memory and decodes it to a
 * Bitmap, reporting progress, the result or an error through an OnImageLoaderListener. The static
 * writeToDisk compresses a Bitmap into a file on its own thread and reports through an
 * OnBitmapSaveListener. Both paths post every listener call through the one shared main-looper
 * Handler, so listener code runs on the main thread. Each download call starts a separate thread,
 * so several calls on one instance run in parallel and report to the same listener.
 */
package com.quabera.changerrandomlywallpaper.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image on a background thread and saves bitmaps to files. Listeners are called on
 * the main thread.
 */
public class BasicImageDownloader {

    /**
     * Receives every callback of download; writeToDisk is static and takes its own listener
     * instead.
     */
    private final OnImageLoaderListener listener;
    /**
     * Shared by all instances and by the static writeToDisk; posts from one thread run in order,
     * so progress posts always reach the listener before onComplete.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BasicImageDownloader(OnImageLoaderListener listener) {
        this.listener = listener;
    }

    public interface OnImageLoaderListener {
        void onError(ImageError error);

        void onProgressChange(int percent);

        void onComplete(Bitmap result);
    }

    public interface OnBitmapSaveListener {
        void onBitmapSaved();

        void onBitmapSaveError(ImageError error);
    }

    /**
     * Starts the download of imageUrl; onProgressChange is called only when displayProgress is set
     * and the server gives the length.
     */
    public void download(final String imageUrl, final boolean displayProgress) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // openConnection does not send the request; getResponseCode does. Any status
                    // other than 200, such as 204 or 404, goes to onError.
                    HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + connection.getResponseCode() + " for " + imageUrl);
                    }
                    // -1 when the server sends no Content-Length, which turns progress off for
                    // this download.
                    int length = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Last percent posted, so each whole value is sent once; starting at -1 lets 0
                    // through.
                    int last = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                        // Long arithmetic keeps size*100 from overflowing int on bodies over about
                        // 21 MB. Example: 4096 of 10000 bytes gives 40.
                        final int percent = length > 0 ? (int) (bytes.size() * 100L / length) : -1;
                        // Posting only on a change means at most one message per distinct percent;
                        // percent is final so the Runnable can capture it.
                        if (displayProgress && percent >= 0 && percent != last) {
                            last = percent;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgressChange(percent);
                                }
                            });
                        }
                    }
                    in.close();
                    connection.disconnect();
                    // decodeByteArray returns null instead of throwing when the bytes are not a
                    // decodable image, hence the explicit check.
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                    if (bitmap == null) {
                        throw new IOException("not an image: " + imageUrl);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(bitmap);
                        }
                    });
                } catch (final IOException | RuntimeException e) {
                    // RuntimeException is caught as well, so a non-HTTP URL, whose connection
                    // fails the HttpURLConnection cast, also reaches onError.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new ImageError(e));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Writes the bitmap to imageFile on a background thread. An existing file is an error unless
     * shouldOverwrite is set.
     */
    public static void writeToDisk(final File imageFile, final Bitmap image, final OnBitmapSaveListener listener,
                                   final Bitmap.CompressFormat format, final boolean shouldOverwrite) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ImageError error = null;
                // With shouldOverwrite false, an existing file is left untouched and reported
                // through onBitmapSaveError.
                if (imageFile.exists() && !shouldOverwrite) {
                    error = new ImageError(new IOException("file already exists: " + imageFile));
                } else {
                    // try-with-resources closes the stream even when compress throws; opening a
                    // FileOutputStream truncates an existing file.
                    try (FileOutputStream out = new FileOutputStream(imageFile)) {
                        // Quality 100 is the top of the 0 to 100 range; lossless PNG ignores it.
                        image.compress(format, 100, out);
                    } catch (IOException e) {
                        error = new ImageError(e);
                    }
                }
                // Effectively final copy so the Runnable can capture it, since error is reassigned
                // above.
                final ImageError result = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // null means neither branch above set an error.
                        if (result == null) {
                            listener.onBitmapSaved();
                        } else {
                            listener.onBitmapSaveError(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Only wraps a cause; its message is the cause's toString, and getCause gives the original
     * failure.
     */
    public static final class ImageError extends Throwable {
        public ImageError(Throwable cause) {
            super(cause);
        }
    }
}
