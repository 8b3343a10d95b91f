/*
 * Sets the device wallpaper to a randomly chosen image each time the broadcast arrives. When a
 * network is available, the image comes from a JSON list of strings kept in preferences and is
 * downloaded and saved as a JPEG in the cache directory. When offline, it comes from the files
 * FileManager lists. A delayed runnable then decodes whichever path was filled in and applies it,
 * while the instance fields imageFilePath and imageFile carry that result from onReceive and the
 * save callback to the runnable.
 */
package com.quabera.wallpaper.gcm;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quabera.wallpaper.util.CheckNetwork;
import com.quabera.wallpaper.util.FileManager;
import com.quabera.wallpaper.util.PrefUtils;
import com.quabera.wallpaper.widget.BasicImageDownloader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SetWallpaperJob extends BroadcastReceiver {
    private ArrayList<String> strings;
    private String imageFilePath;
    private File imageFile;
    private File image;
    /**
     * Gson needs this Type to read the stored JSON as a list of strings, since a List class
     * literal carries no element type.
     */
    Type type = new TypeToken<List<String>>() {
    }.getType();


    @Override
    public void onReceive(final Context context, Intent intent) {

        try {
            // An empty preference gives an empty list; with an empty list or no listed files,
            // nextInt(0) throws IllegalArgumentException, which the outer catch shows as a toast.
            if (PrefUtils.getChange(context).equals("")) {
                strings = new ArrayList<>();
            } else {
                strings = new Gson().fromJson(PrefUtils.getChange(context), type);
            }
            Random myRandom = new Random();
            if (CheckNetwork.isConnected(context)) {
                String path = strings.get(myRandom.nextInt(strings.size()));
                downloadImage(context, path);
            } else {
                FileManager fileManager = new FileManager();
                ArrayList<String> uris = fileManager.getFiles(context);
                // Offline, the path is known at once. Online, imageFile is filled in later by the
                // save callback, so only one of the two fields is set per run.
                imageFilePath = uris.get(myRandom.nextInt(uris.size()));
            }
            // give the download time to finish before applying the wallpaper
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 300000 ms, five minutes, after onReceive; a download or save that has
                    // not finished by then leaves imageFile null and the wallpaper unchanged.
                    if (imageFilePath != null) {
                        try {
                            WallpaperManager myWallpaperManager = WallpaperManager.getInstance(context);
                            Bitmap myBitmap = BitmapFactory.decodeFile(imageFilePath);
                            // A file that does not decode leaves the wallpaper as it is.
                            if (myBitmap != null)
                                myWallpaperManager.setBitmap(myBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else if (imageFile != null) {
                        try {
                            WallpaperManager myWallpaperManager = WallpaperManager.getInstance(context);
                            Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getPath());
                            if (myBitmap != null)
                                myWallpaperManager.setBitmap(myBitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 300000);
        } catch (Exception e) {
            // Any exception during selection, such as an empty list, ends the run with its message
            // shown.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads the bitmap at path and writes it to the cache directory; errors are only printed,
     * so imageFile stays null.
     */
    private void downloadImage(final Context context, String path) {
        BasicImageDownloader downloader = new BasicImageDownloader(new BasicImageDownloader.OnImageLoaderListener() {
            @Override
            public void onError(BasicImageDownloader.ImageError error) {
                error.printStackTrace();
            }

            @Override
            public void onProgressChange(int percent) {
            }

            @Override
            public void onComplete(Bitmap result) {
                Bitmap.CompressFormat mFormat = Bitmap.CompressFormat.JPEG;
                Long tsLong = System.currentTimeMillis() / 1000;
                String ts = tsLong.toString();
                // The name is the current time in whole seconds plus the lower-cased format name,
                // giving a file such as <seconds>.jpeg in the cache directory.
                final File mFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + ts + "." + mFormat.name().toLowerCase());
                BasicImageDownloader.writeToDisk(mFile, result, new BasicImageDownloader.OnBitmapSaveListener() {
                    @Override
                    public void onBitmapSaved() {
                        // Only a file written in full is handed to the delayed runnable.
                        imageFile = mFile;
                    }

                    @Override
                    public void onBitmapSaveError(BasicImageDownloader.ImageError error) {
                        error.printStackTrace();
                    }

                }, mFormat, false);
            }
        });
        downloader.download(path, true);
    }
}
